/*
 * Reads one 272-byte record from a buffer at an offset: a 4-byte sequence number, then 12 bytes of
 * send date, then 256 bytes of message, which the getters return as strings.
 */
package kr.syrivan.zaparay;

class STGiftBoxNode
{
	int nSEQ;
	byte[] szSendDate;
	byte[] szMessage;
	
	int TOTALSIZE = (4) + (12) + (256);
	
	public STGiftBoxNode( byte[] arrayBuf, int iOffset )
	{
		// 초기화.
		nSEQ = -1;
		szSendDate = new byte[12];
		szMessage = new byte[256];

		// If fewer than 272 bytes remain past iOffset, nSEQ stays -1 and both arrays stay
		// zero-filled.
		if( arrayBuf.length - iOffset < TOTALSIZE )
		{
			LogUtils.printDebug("STGiftBoxNode", "arrSize Err size : " + arrayBuf.length);
		}
		else
		{
			nSEQ = LogUtils.byteArrToInt( arrayBuf, 0+iOffset );			
			System.arraycopy( arrayBuf, 4+iOffset, szSendDate, 0, szSendDate.length );
			System.arraycopy( arrayBuf, 4 + szSendDate.length + iOffset, szMessage, 0, szMessage.length );
					
		}
	}
	
	public int getTotSize ()
	{
		return TOTALSIZE;
	}
	
	public int getSequence()
	{
		return nSEQ;
	}
	
	public String getSendDate()
	{
		return new String(szSendDate);
	}
	
	public String getMessage()
	{
		return new String(szMessage);
	}

}
