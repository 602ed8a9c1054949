/*
 * Runs a game client's request and response exchanges with a socket game server, and chains the
 * Android dialogs that start them. Every request is built in sendBuf as a little-endian frame of
 * total length, code and fields, then encoded by SecretDes128 and wrapped in an outer frame whose
 * code is PTC_ENC_ASK. recv reads one frame, decodes it when needed and hands it to recvBody,
 * which may send follow-up requests and call recv again. process is the single entry point for a
 * session: connect, connect request, one action, logout, close. The static action methods, the
 * handler and the dialogs all reach it through the instance saved by the activity constructor, so
 * that constructor must run first.
 */
package kr.syrivan.zaparay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

@SuppressLint("ParserError")
public class PictosoftNetwork
{
    /**
     * Shared by every instance and by the static dialog methods as the owner for each AlertDialog
     * built here; it is set only by the one-argument constructor.
     */
    public static VenomBlastActivity mActivity = null;

    private static final String TAG = "appdev";
    /**
     * The instance that the static actionXxx methods and the handler callbacks use; each call to
     * the activity constructor replaces it.
     */
    private static PictosoftNetwork mPictosoftNetwork = null;
    
    /**
     * Socket and data streams for one session, opened by connect and closed by close; every
     * request and response in process goes through this one pair.
     */
    Socket socket = null;
    DataInputStream clientIn = null;
    DataOutputStream clientOut = null;
    
    /**
     * True from a successful connect until close succeeds; while it is true, connect returns at
     * once without opening a new socket.
     */
    boolean bConnect = false;
    /**
     * Receive buffer filled by readArray; readInt leaves its 4 bytes at the start, and an
     * encrypted body is read into it in full, so an incoming frame may hold at most 5120 bytes
     * after its 8-byte header.
     */
    byte[] szBuf = new byte[MAX_RECV_PACKET_SIZE];
    /**
     * Plaintext request buffer, reused by every query method and by recvBody for follow-up
     * requests; process is synchronized so that two sessions never write it at once.
     */
    byte[] sendBuf = new byte[MAX_RECV_PACKET_SIZE];
    
    int mItemType = CHARGE_BUY_ITEM; // 2:Consumable item
    int mItemIndex = -1; // Item Index
    int mItemSlot = 0; // Stage / Fighter type / ....
    /**
     * Sent with pre-charge and charge-fail requests; the shown code never assigns it, so it stays
     * CHARGE_TYPE_CASH.
     */
    int mItemChargeType = CHARGE_TYPE_CASH;
    /**
     * Built in recvBody from the two pre-charge codes, each padded to five digits, for example 12
     * and 345 give "0001200345".
     */
    String mItemPID = null;

    // 서버 정보
    public static final String SERVER_IP = System.getProperty("zaparay.server.ip", "203.0.113.10");
    public static final int SERVER_PORT = 20000;
    public static final String GAME_ID = "VENOMBLAST";

    /**
     * Sent as the version field of every connect request.
     */
    public static final int APP_VERSION = 104;
          
    public static final int MAX_DATE_STRING = 12;
    public static final int MAX_NICKNAME = 20;
    public static final int MAX_OPTION_SIZE = 128;
    public static final int MAX_SEND_PACKET_SIZE = 11*1024;
    public static final int MAX_RECV_PACKET_SIZE = 5*1024;
    public static final int MAX_GAME_ID = 20;
    public static final int MAX_PHONENUM = 20;
    /**
     * Number of entries asked for in each gift box list request.
     */
    public static final int MAX_GIFTBOX_LIST = 10;

    // 요청결과
    public static final int RESULT_OK = 1;

    // 과금결과
    public static final int RESULT_CHARGE_OK = 241; 
    public static final int RESULT_CHARGE_DUPLICATE = 242; 
    public static final int RESULT_CHARGE_FAIL = 243;
    public static final int RESULT_CHARGE_NOT_FOUND = 244;
    public static final int RESULT_CHARGE_OVER_LIMIT_MONEY_PER_YEAR = 245;
    public static final int RESULT_CHARGE_OVER_LIMIT_MONEY_PER_MONTH = 246;
    public static final int RESULT_CHARGE_OVER_LIMIT_MONEY_PER_DAY = 247;
    public static final int RESULT_CHARGE_BLOCK = 248;

    // 아이탬타입
    public static final int CHARGE_FREE_GAME = 1;
    public static final int CHARGE_BUY_ITEM = 2; // 소모품
    public static final int CHARGE_BUY_UNIQUE_ITEM = 3; // 소모되지 않는 아이탬

    // 과금타입
    public static final int CHARGE_TYPE_CASH = 1;

    // 통신코드
    // 세션
    public static final int PTC_SERVER_CONNECT_ASK = 0x01000001;
    /**
     * Responses come back with the same code as their request, which is why several PTS_ constants
     * equal the matching PTC_ ones and recvBody can switch on either name.
     */
    public static final int PTS_SERVER_CONNECT = 0x01000001;
    public static final int PTC_SERVER_LOGOUT_ASK = 0x01000002;
    
    // NOT SMS
    public static final int PTC_SMS_RECEIVE_ASK = 0x01000004;
    
    // 암호화 자료 전달
    public static final int PTC_ENC_ASK = 0x010000E0;

    // 메시지 처리
    public static final int PTC_MESSAGE_ASK = 0x010000F1;
    
    // 과금
    public static final int PTC_CHARGE_ASK = 0x010000F2;
    /**
     * recvBody handles this code as the final answer to the charge request that it sends itself
     * after a pre-charge.
     */
    public static final int PTS_CHARGE = 0x010000F2;
    public static final int PTC_PRE_CHARGE_ASK = 0x010000F3;
    public static final int PTS_PRE_CHARGE = 0x010000F3;
    
    // 프레젠트 관련
    public static final int PTC_GIFTBOX_LIST_ASK = 0x02100001;
    public static final int PTC_GIFTBOX_RECEIVE_ASK = 0x02100002;

    // 연결시험
    public static final int PTS_ECHO_TEST = 0x01FFFFFF;
    
    // 과금실패
    public static final int PTC_CHARGE_FAIL_ASK = 0x010000F4;
    
    ///////////// 프로토콜을 바탕으로 가지고 있는 명령어
    public static final int ACTION_FIRST_SMS = 0;                   // SMS 수신 동의 후 접속
    public static final int ACTION_FIRST_NOTSMS = 1;            // SMS 수신 없이 접속
    public static final int ACTION_CHARGE = 2;                      // (Charge 요청)
    public static final int ACTION_PRE_CHARGE =3;             // (PreCharge 요청)
    public static final int ACTION_MESSAGE = 4;                    // (Message 요청)
    public static final int ACTION_PURCHASE = 5;                  // (물건 구입) PreCharge->Charge
    public static final int ACTION_CHARGE_FAIL = 6;                  // 과금 실패
    public static final int ACTION_GIFTBOX = 7;                  // (Gift Request)
    
    /**
     * Message codes for mhandler; each runs its action on the handler's thread.
     */
    private static final int HANDLER_SHOW_CERTIFICATESMS = 0x0001;    // SMS 검증
    private static final int HANDLER_PURCHASE_ITEM = 0x0002;               // 아이템 구매
    private static final int HANDLER_GIFTBOX = 0x0003;                   // 기프트박스

    /**
     * Created in the activity constructor with Handler's no-argument constructor, so it delivers
     * messages and posted runnables on the thread that ran that constructor.
     */
    private static Handler mhandler; // 핸들러

    /**
     * Sets neither mActivity, mhandler nor the shared instance, so the static helpers cannot rely
     * on an object built this way.
     */
    public PictosoftNetwork()
    {
    	;
    }
    
    /**
     * Saves the activity and installs the handler and the shared instance that every static entry
     * point needs; it must run before any static action, dialog or fetch method is called.
     */
    public PictosoftNetwork(VenomBlastActivity activity)
    {
    	mActivity = activity;
    	
    	// Each message code maps to one private method; unknown codes are ignored.
    	mhandler = new Handler()
    	{
    		@Override
    		public void handleMessage(Message msg)
    		{
    			switch(msg.what)
    			{
    			case HANDLER_PURCHASE_ITEM:
            		Log.d(TAG, "HANDLER_PURCHASE_ITEM");
    				_purchaseItem((PurchaseItem)msg.obj);
    				break;
    			case HANDLER_SHOW_CERTIFICATESMS:
    				_show_askSMS();
    				break;
    			case HANDLER_GIFTBOX:
    				_fetchGiftBox();
    				break;
            	default:
            		break;
    			}
    		}
    	};
    	// From here on the static actionXxx methods and _fetchGiftBox act on this object.
    	mPictosoftNetwork = this;
    }
    
    /**
     * Opens the socket to SERVER_IP:SERVER_PORT and wraps its streams; returns true on success or
     * if a session is already open, false after cleaning up when the socket or streams cannot be
     * opened.
     */
    public boolean connect()
    {
    	if (bConnect == true)
    		return true;
    	
		try
		{
			// CONNECT
			socket = new Socket(SERVER_IP, SERVER_PORT);
			InputStream  inStream = socket.getInputStream();
			OutputStream outStream = socket.getOutputStream();
			clientIn = new DataInputStream(inStream);
			clientOut = new DataOutputStream(outStream);
			bConnect = true;
		}
		catch (Exception e)
		{
			// Closes whatever was opened before the failure; errors while closing are swallowed so
			// the method can still report false.
			try
			{
	    		if (clientIn != null)
	    			clientIn.close();
	    		if (clientOut != null)
	    			clientOut.close();
	    		if (socket != null)
	    			socket.close();
	    		bConnect = false;
			}
			catch (Exception e2)
			{
				;
			}
			return false;
		}
		return true;
    }
    
    /**
     * Does nothing unless a session is open; on success it clears bConnect so the next connect
     * opens a new socket.
     */
    public void close()
    {
    	if (bConnect == true)
    	{
			try
			{
	    		if (clientIn != null)
	    			clientIn.close();
	    		if (clientOut != null)
	    			clientOut.close();
	    		if (socket != null)
	    			socket.close();
	    		bConnect = false;
			}
			catch (Exception e)
			{
			}
    	}
    }
    
    /**
     * Reads exactly four bytes into szBuf and turns them into an int, byte order chosen by bSwap.
     */
    public int readInt(boolean bSwap) throws Exception
    {
    	// 4바이트 읽기
    	readArray(4);
    	
    	// 수신한 데이터 값으로 데이터를 리턴한다.
    	return getData4(szBuf, bSwap);
    }
    
    /**
     * Converts the first four bytes of bdata to an int; with bSwap true the bytes are read least
     * significant first, matching the order getByte4 writes, for example {0x10,0,0,0} becomes 16.
     */
    public static int getData4(byte[] bdata, boolean bSwap)
    {
    	byte data[] = new byte[4];
    	// bSwap 이 true 이면 입력 바이트 순서를 반전시킨다.
    	
    	System.arraycopy(bdata, 0, data, 0, 4);
    	
    	// Reversing the four bytes lets the big-endian ByteBuffer below read a little-endian
    	// value: swaps index 0 with 3 and 1 with 2.
    	if (bSwap == true)
    	{
	    	for (int i = 0 ; i < 2 ; ++i)
	    	{
	    		byte bTmp = data[i];
	    		data[i] = data[3-i];
	    		data[3-i] = bTmp;
	    	}
    	}

    	// A newly allocated ByteBuffer is big-endian, so getInt(0) treats data[0] as the most
    	// significant byte.
    	ByteBuffer bBuf = ByteBuffer.allocate(4);
    	bBuf.put(data);
    	
    	return bBuf.getInt(0);
    }
    
    /**
     * 
     * @param nSize 읽을 바이트 수
     * @return 항상 true
     * @throws Exception 스트림이 끝났거나 읽기에 실패한 경우
     */
    public boolean readArray(int nSize) throws Exception
    {	
    	// nCur counts bytes stored so far; a read may return fewer bytes than asked, so the loop
    	// keeps reading until exactly nSize bytes are in szBuf.
    	int nCur = 0, nRet = 0;
    	
    	// Sizes outside 0 to 5120 are refused before any read; a size of 0 returns at once without
    	// touching the stream.
    	if (nSize < 0 || nSize > szBuf.length)
    		throw new Exception();
    	  	
    	while(nRet >= 0 && nCur != nSize)
    	{
    		// Reads into the unfilled part of szBuf, starting at nCur, so a short read is
    		// continued and not overwritten.
    		nRet = clientIn.read(szBuf, nCur, nSize - nCur);
    		if (nRet < 0)
    			throw new Exception();
    		nCur += nRet;
    	}
    	return true;
    }
    
	/**
	 * 스트림으로부터 int형 값을 읽어들인다.
	 * @throws Exception 
	 */
    public int readInt() throws Exception
    {
		// Every frame field read from the stream uses the little-endian order that intToByteArr
		// writes.
		return readInt(true);
    }
    
    /**
     * Pads the decimal text of nStr with leading zeros to five characters, for example 42 gives
     * "00042"; text of five or more characters, such as 123456, is returned unchanged.
     */
    public String getPidString(int nStr)
    {
        String str = String.valueOf(nStr);
        
        int len = str.length();
        if(len < 5)
        {
        	switch(len)
            {
                case 0:
                	str="00000";
                	break;

                case 1:
                	str = "0000" + str;
                	break;

                case 2:
                	str = "000" + str;
                	break;

                case 3:
                	str = "00" + str;
                	break;

                case 4:
                	str = "0" + str;
                	break;
            }

        }
        return str;
    }
    
    /**
     * 게임시작시 서버에 접속
     */
    public boolean query_PTC_SERVER_CONNECT_ASK()
    {
		// Builds a 44-byte frame: length, code, 20-byte game id field, version, type, app type and
		// access count, then sends it and reads the reply through recv.
		LogUtils.printDebug("send", "PTC_SERVER_CONNECT_ASK");
    	int nLen, nCode, nVer, nType, nAppType, nAccess;

    	// Code
    	nCode = PTC_SERVER_CONNECT_ASK;
		LogUtils.printDebug("send", "code : " + LogUtils.getHexString(nCode));
    	
		// Simple Data
    	nVer = APP_VERSION;
    	nType = 401920;
    	nAppType = 4;
    	nAccess = 0;
    	
    	// Offsets 0 to 3 are kept for the total length, which is known only once every field is
    	// written.
    	int pos = 4;
		
    	// Code
    	intToByteArr(nCode, sendBuf, pos); pos += 4;
    	
    	// Game ID
    	System.arraycopy(GAME_ID.getBytes(), 0, sendBuf, pos, GAME_ID.getBytes().length);
    	// The game id field is always 20 bytes wide, whatever the length of GAME_ID, so later
    	// fields keep fixed offsets.
    	pos += MAX_GAME_ID;
    	
    	// Version
    	intToByteArr(nVer, sendBuf, pos); pos += 4;
    	
    	// Type
    	intToByteArr(nType, sendBuf, pos); pos += 4;

    	// App Type
    	intToByteArr(nAppType, sendBuf, pos); pos += 4;

    	// Access Count
    	intToByteArr(nAccess, sendBuf, pos); pos += 4;
    	
    	// nLen
    	nLen = pos;
    	// The length written at offset 0 counts the whole frame, its own 4 bytes included.
    	intToByteArr(nLen, sendBuf, 0);
		
		LogUtils.printDebug("send", "nLen : " + nLen);

    	// Result
    	LogUtils.printHexByteArr("PTC_SERVER_CONNECT_ASK Buffer", sendBuf, 0, pos, 16);

    	// Returns true only when both the send and the reply handling in recvBody succeed.
    	if (send(sendBuf, nLen) == false)
    		return false;
    	if (recv() == false)
    		return false;
    	
    	return true;
    }

    /**
     * 게임종료시 접속종료
     */
    public boolean query_PTC_SERVER_LOGOUT_ASK()
    {
		// The logout frame is only length and code, 8 bytes, and no reply is read.
		LogUtils.printDebug("send", "PTC_SERVER_LOGOUT_ASK");
    	int nLen, nCode;

    	// Code
    	nCode = PTC_SERVER_LOGOUT_ASK;
		LogUtils.printDebug("send", "code : " + LogUtils.getHexString(nCode));
    	
		int pos = 4;
		
    	// Code
    	intToByteArr(nCode, sendBuf, pos); pos += 4;
    	
    	// nLen
    	nLen = pos;
    	intToByteArr(nLen, sendBuf, 0);
		
		LogUtils.printDebug("send", "nLen : " + nLen);

    	// Result
    	LogUtils.printHexByteArr("PTC_SERVER_LOGOUT_ASK Buffer", sendBuf, 0, nLen, 16);
    	
    	// 어차피 안받음
    	if (send(sendBuf, nLen) == false)
    	{
    		// A failed send returns false; process then closes the connection.
    		return false;
    	}

    	return true;
    }
    
    /**
     * 과금실패요청
     */
    private boolean query_PTC_CHARGE_FAIL_ASK(String reserved)
    {
    	// Reports a failed charge using the item fields from the last purchase: a 20-byte frame of
    	// length, code, item type, index and charge type. The reserved argument is not read, and
    	// no reply is read.
    	int nCode, nLen;
    	
    	LogUtils.printDebug("send", "code : " + LogUtils.getHexString(PTC_CHARGE_FAIL_ASK));
    	
    	// Code
    	nCode = PTC_CHARGE_FAIL_ASK;
    	// The code goes to offset 4 directly; the item fields follow from offset 8.
    	intToByteArr(nCode, sendBuf, 4);
    	
    	// 각 아이템
		int pos = 8;

    	intToByteArr(mItemType, sendBuf, pos); pos += 4;
    	intToByteArr(mItemIndex, sendBuf, pos); pos += 4;
    	intToByteArr(mItemChargeType, sendBuf, pos); pos += 4;
		
    	// nLen
		nLen = pos;
    	intToByteArr(nLen, sendBuf, 0);
		
		LogUtils.printDebug("send", "nLen : " + nLen);

    	// Result
    	LogUtils.printHexByteArr("PTC_CHARGE_FAIL_ASK Buffer", sendBuf, 0, nLen, 16);
    	
    	if (send(sendBuf, nLen) == false)
    		return false;

    	return true;
    }
    
    /**
     * Sends the first size bytes of arr encoded by SecretDes128 inside an outer frame of total
     * length, PTC_ENC_ASK and the encoded bytes; if encode returns 24 bytes, a 32-byte frame goes
     * out whose length field is 32. Any exception is logged and reported as false.
     */
    public boolean send(byte[] arr, int size)
    {
    	try
    	{
    		byte encArr[] = SecretDes128.getInstance().encode(size, arr);
    		byte sendArr[] = new byte[ encArr.length + 8 ];
    		
    		System.arraycopy(encArr, 0, sendArr, 8, encArr.length);
    		// The outer length counts its own 8-byte header plus the encoded bytes.
    		intToByteArr(encArr.length + 8, sendArr, 0);
    		intToByteArr(PTC_ENC_ASK, sendArr, 4);
    		clientOut.write(sendArr, 0, sendArr.length);
			LogUtils.printDebug("send", "ENC OK");    		
    	}
    	catch(Exception e)
    	{
			LogUtils.printDebug("send", "Exception" + e.toString());    		
    		return false;
    	}
		return true;
    }
    
	/**
	 * int값을 byte배열의 지정 위치에 기록한다.
	 * @param su 정수값
	 * @param arr 기록할 byte배열
	 * @param offset 기록 시작 위치
	 */
	public static void intToByteArr(int su, byte[] arr, int offset)
	{
		// Writes su at arr[offset] to arr[offset+3], least significant byte first; arr must have
		// room for all four bytes.
		byte[] data = getByte4(su);
		arr[offset++] = data[0];
		arr[offset++] = data[1];
		arr[offset++] = data[2];
		arr[offset++] = data[3];
	}
	
    /**
     * 정수를 바이트 배열로 바꾸는 함수.
     * Java 의 int형은 32비트 signed integer 이다.
     * @param data 바이트 배열로 바꿀 정수값
     * @return 변환된 바이트 배열.
     */
    public static byte[] getByte4(int data){
        // Each pass stores the low 8 bits and shifts right by 8, so 0x01020304 becomes {0x04,
        // 0x03, 0x02, 0x01}.
        byte[] ret = new byte[4];
        for(int i=0; i<4; i++){
			// Casting to byte keeps only the low 8 bits; the signed shift affects only the upper
			// bytes, which later passes store.
			ret[i] = (byte) data;
			data >>= 8;
        }
        return ret;
    }
    
    /**
     * Reads one frame header, decodes the body when it is wrapped in PTC_ENC_ASK, and hands the
     * frame to recvBody; any read or decode exception is logged and turned into false.
     */
    public boolean recv()
    {
    	try
    	{
    		// The outer length includes the 8 header bytes already read, so the remaining body is
    		// nLen - 8 bytes.
    		int nLen = readInt();
			LogUtils.printDebug("recvHeader", "nLen : " + nLen);    	
    		int nCode = readInt();
			LogUtils.printDebug("recvHeader", "nCode : " + LogUtils.getHexString(nCode));
			// 암호화된 패킷이면 복호화한 뒤 본문을 처리한다.
			if(nCode != PTC_ENC_ASK)
			{
				// Frames not marked with PTC_ENC_ASK go straight to recvBody with the shared
				// receive buffer as it stands.
				return recvBody(szBuf, nLen, nCode);
			}
			else
			{
				// The encoded body must fit in szBuf; a size outside 0 to 5120 makes readArray
				// throw, and recv returns false.
				readArray(nLen - 8);
				LogUtils.printDebug("recvHeader", "orgSize : " + (nLen - 8));
		    	// The decoded bytes start with their own frame header, which holds the real body
		    	// length and response code.
		    	byte decArr[] = SecretDes128.getInstance().decode(nLen-8, szBuf);
				LogUtils.printDebug("recvHeader", "decSize : " + decArr.length);
				LogUtils.printHexByteArr("dec", decArr, 0, decArr.length, 16);
		    	
				int pos = 0;
		    	// The inner length and code replace the outer ones, so recvBody dispatches on the
		    	// real response code.
		    	nLen = LogUtils.byteArrToInt(decArr, pos); pos += 4;
		    	nCode = LogUtils.byteArrToInt(decArr, pos); pos += 4;
				LogUtils.printDebug("recvHeader", "bodySize : " + nLen);    	
				LogUtils.printDebug("recvHeader", "bodyCode : " + LogUtils.getHexString(nCode));
				
				// decArr still starts with the inner header, which is why recvBody begins reading
				// at offset 8.
				return recvBody(decArr, nLen, nCode);
			}
    	}
    	catch (Exception e)
    	{
			LogUtils.printDebug("recvHeader", "Exception : " + e.toString());
    	}
    	return false;
    }

    /**
     * Parses one response whose fields start at offset 8 of data and acts on it by code; some
     * cases send a follow-up request and call recv again, so this runs recursively until a reply
     * needs no follow-up. Returns false when parsing or a follow-up fails, true otherwise, unknown
     * codes included.
     */
    public boolean recvBody(byte data[], int nLen, int nCode)
    {
    	int pos, nMsgType, nLocate, nChageCode1, nChageCode2, nChargeType, nLimitAmount;
    	int nResult, nType, nIndex, nUserSEQ;
    	// Skips the 8-byte length and code header.
    	pos = 8;
    	byte[] phoneNum = new byte[MAX_PHONENUM];
 
    	switch (nCode)
    	{
		case PTS_SERVER_CONNECT:
			
			try
			{
				nResult = LogUtils.byteArrToInt(data, pos); pos += 4;
				nUserSEQ = LogUtils.byteArrToInt(data, pos); pos += 4;

				// The phone number field is a fixed 20 bytes; it is only trimmed for the log.
				System.arraycopy(data, pos, phoneNum, 0, MAX_PHONENUM); pos += MAX_PHONENUM;

				LogUtils.printDebug("recv", "PTS_SERVER_CONNECT");
				LogUtils.printDebug("recv", "nResult : " + LogUtils.getHexString(nResult));
				LogUtils.printDebug("recv", "nUserSEQ : " + LogUtils.getHexString(nUserSEQ));
				LogUtils.printDebug("recv", "phoneNum : " + new String(phoneNum).trim());
			}
			catch (Exception e)
			{
				return false;
			}
			
    		break;

		// The SMS request's reply carries only a result, which is logged and not checked.
		case PTC_SMS_RECEIVE_ASK:
			
			try
			{
				nResult = LogUtils.byteArrToInt(data, pos); pos += 4;

				LogUtils.printDebug("recv", "nResult : " + LogUtils.getHexString(nResult));
			}
			catch (Exception e)
			{
				return false;
			}
			
    		break;

		// Final step of a purchase: the charge result is only logged, and the method returns true
		// whatever the result.
		case PTS_CHARGE:
			
			try
			{
				nResult = LogUtils.byteArrToInt(data, pos); pos += 4;
				nType = LogUtils.byteArrToInt(data, pos); pos += 4;
				nIndex = LogUtils.byteArrToInt(data, pos); pos += 4;
				nChargeType = LogUtils.byteArrToInt(data, pos); pos += 4;
				nLimitAmount = LogUtils.byteArrToInt(data, pos); pos += 4;

				LogUtils.printDebug("recv", "PTS_CHARGE");
				LogUtils.printDebug("recv", "nResult : " + LogUtils.getHexString(nResult));
				LogUtils.printDebug("recv", "nType : " + nType);
				LogUtils.printDebug("recv", "nIndex : " + nIndex);
				LogUtils.printDebug("recv", "nChargeType : " + nChargeType);
				LogUtils.printDebug("recv", "nLimitAmount : " + nLimitAmount);
			}
			catch (Exception e)
			{
				return false;
			}
			
    		break;
    		
		// Reply to the pre-charge request sent by process; with an accepted result it goes on to
		// send the charge request and read its reply.
		case PTS_PRE_CHARGE:
			
			try
			{
				nResult = LogUtils.byteArrToInt(data, pos); pos += 4;
				nType = LogUtils.byteArrToInt(data, pos); pos += 4;
				nIndex = LogUtils.byteArrToInt(data, pos); pos += 4;
				nChargeType = LogUtils.byteArrToInt(data, pos); pos += 4;
				nChageCode1 = LogUtils.byteArrToInt(data, pos); pos += 4;
				nChageCode2 = LogUtils.byteArrToInt(data, pos); pos += 4;
				nLimitAmount = LogUtils.byteArrToInt(data, pos); pos += 4;

				LogUtils.printDebug("recv", "PTS_PRE_CHARGE");
				LogUtils.printDebug("recv", "nResult : " + LogUtils.getHexString(nResult));
				LogUtils.printDebug("recv", "nType : " + nType);
				LogUtils.printDebug("recv", "nIndex : " + nIndex);
				LogUtils.printDebug("recv", "nChargeType : " + nChargeType);
				LogUtils.printDebug("recv", "nChageCode1 : " + nChageCode1);
				LogUtils.printDebug("recv", "nChageCode2 : " + nChageCode2);
				
				// Each code is padded to five digits before they are joined, so the PID is always
				// at least ten characters.
				mItemPID = getPidString(nChageCode1) + getPidString(nChageCode2);
				
				LogUtils.printDebug("recv", "nLimitAmount : " + nLimitAmount);
				
				// 결과가 OK 또는 NOT_FOUND 인 경우 : 과금 요청으로 넘어감
				if (nResult == RESULT_CHARGE_OK || nResult == RESULT_CHARGE_NOT_FOUND)
				{
					// Results OK and NOT_FOUND both lead to the 28-byte charge request, which
					// echoes the server's type, index and charge type followed by two zero fields.
					pos = 4;
					
			    	// Code
			    	nCode = PTC_CHARGE_ASK;
					LogUtils.printDebug("send", "PTC_CHARGE_ASK");
					LogUtils.printDebug("send", "code : " + LogUtils.getHexString(nCode));
			    	
			    	intToByteArr(nCode, sendBuf, pos); pos += 4;
			    	
			    	intToByteArr(nType, sendBuf, pos); pos += 4;
			    	intToByteArr(nIndex, sendBuf, pos); pos += 4;
			    	intToByteArr(nChargeType, sendBuf, pos); pos += 4;
			    	intToByteArr(0, sendBuf, pos); pos += 4;
			    	intToByteArr(0, sendBuf, pos); pos += 4;
			    	
			    	
			    	// nLen
			    	nLen = pos;
			    	intToByteArr(nLen, sendBuf, 0);
					
					LogUtils.printDebug("send", "nLen : " + nLen);

					LogUtils.printDebug("send", "nType : " + mItemType);
					LogUtils.printDebug("send", "nIndex : " + mItemIndex);
					LogUtils.printDebug("send", "nChargeType : " + nChargeType);
			    	LogUtils.printHexByteArr("PTC_CHARGE_ASK Buffer", sendBuf, 0, nLen, 16);
		    		
			    	if (send(sendBuf, nLen) == false)
			    		return false;
			    	// The charge reply comes back as PTS_CHARGE and is handled by a nested
			    	// recvBody call.
			    	if (recv() == false)
			    		return false;
				}
				else
				{
					// 다 처리한후 접속 종료
					if (query_PTC_SERVER_LOGOUT_ASK() == false)
						return false;

					// Any other pre-charge result ends the session here; the false result then
					// makes process close again, which does nothing now that bConnect is false.
					close();
					return false;
				}
			}
			catch (Exception e)
			{
				return false;
			}
			
			break;
			
		// Answers a connection test with an 8-byte frame carrying the same code, then reads the
		// next reply, so the server can test before sending the real answer.
		case PTS_ECHO_TEST:
			
			try
			{
				pos = 4;
				
		    	// Code
		    	nCode = PTS_ECHO_TEST;

				LogUtils.printDebug("send", "PTS_ECHO_TEST");
				LogUtils.printDebug("send", "code : " + LogUtils.getHexString(nCode));
		    	
		    	intToByteArr(nCode, sendBuf, pos); pos += 4;
		    	
		    	// nLen
		    	nLen = pos;
		    	intToByteArr(nLen, sendBuf, 0);
		    	
		    	LogUtils.printHexByteArr("PTS_ECHO_TEST Buffer", sendBuf, 0, nLen, 16);

		    	if (send(sendBuf, nLen) == false)
		    		return false;
		    	if (recv() == false)
		    		return false;
			}
			catch (Exception e)
			{
				return false;
			}
			
			break;
			
		// The message reply fields are only logged.
		case PTC_MESSAGE_ASK:
			
			try
			{
				nResult = LogUtils.byteArrToInt(data, pos); pos += 4;
				nMsgType = LogUtils.byteArrToInt(data, pos); pos += 4;
				nLocate = LogUtils.byteArrToInt(data, pos); pos += 4;

				LogUtils.printDebug("recv", "PTC_MESSAGE_ASK");
				LogUtils.printDebug("recv", "nResult : " + nResult);
				LogUtils.printDebug("recv", "nMsgType : " + nMsgType);
				LogUtils.printDebug("recv", "nLocate : " + nLocate);
			}
			catch (Exception e)
			{
				return false;
			}
			
			break;
			
		// Reply to the gift box list: on RESULT_OK it reads nCount gift nodes of 272 bytes each,
		// sends one receive request per node, and shows one dialog that lists what was received.
		case PTC_GIFTBOX_LIST_ASK:
			
			try
			{
				nResult = LogUtils.byteArrToInt(data, pos); pos += 4;
				// Total Count
				int nTotalCnt = LogUtils.byteArrToInt(data, pos); pos += 4;
				// Count - 아직 안가져간 선물의 개수
				int nCount = LogUtils.byteArrToInt(data, pos); pos += 4;

				LogUtils.printDebug("recv", "PTS_GIFTBOX_LIST");
				LogUtils.printDebug("recv", "nResult : " + LogUtils.getHexString(nResult));
				LogUtils.printDebug("recv", "nTotalCnt : " + nTotalCnt);
				LogUtils.printDebug("recv", "nCount : " + nCount);
				LogUtils.printDebug("recv", "size-pos : " + (nLen-pos));
				
				if (nResult == RESULT_OK)
				{
					// Rejects a count that is negative or larger than the nodes data can hold;
					// with 564 decoded bytes, pos is 20 and at most (564-20)/272 = 2 nodes fit.
					if (nCount < 0 || nCount > (data.length - pos) / 272)
						return false;
					LogUtils.printDebug("recv", "begin fetch GiftBox.");
					// Each node is built from its own 272-byte slice, at pos + i * 272.
					STGiftBoxNode arrItem[] = new STGiftBoxNode[nCount];
					for (int i = 0 ; i < arrItem.length ; ++i)
					{
						// 수신 기프트 초기화 (노드 하나당 272바이트)
						arrItem[i] = new STGiftBoxNode(data, pos + i * 272);
						LogUtils.printDebug("recv", "nSEQ : " + arrItem[i].getSequence());
						LogUtils.printDebug("recv", "SendDate : " + arrItem[i].getSendDate());
						LogUtils.printDebug("recv", "szMessage : " + arrItem[i].getMessage());
					}
					LogUtils.printDebug("recv", "end fetch GiftBox.");
					
					// Cleared before the receive loop, because each nested PTC_GIFTBOX_RECEIVE_ASK
					// reply appends one line to it.
					mGiftMsg = "";
					for (int i = 0 ; i < arrItem.length ; ++i)
					{
				    	LogUtils.printDebug("send", "PTC_GIFTBOX_RECEIVE_ASK");
				    	LogUtils.printDebug("send", "code : " + LogUtils.getHexString(PTC_GIFTBOX_RECEIVE_ASK));
				    	
				    	// Each receive request is a 12-byte frame of length, code and node
				    	// sequence; sendBuf is rebuilt on every pass because the nested recv may
				    	// have used it.
				    	pos = 4;
				    	
				    	// Code
				    	intToByteArr(PTC_GIFTBOX_RECEIVE_ASK, sendBuf, pos); pos += 4;
				    	
				    	// 각각 보내주면서 받아준다.(Remove)
				    	intToByteArr(arrItem[i].getSequence(), sendBuf, pos); pos += 4;

				    	// nLen
				    	int nSendLen = pos;
				    	intToByteArr(nSendLen, sendBuf, 0);
						
				    	LogUtils.printDebug("send", "nSEQ : " + arrItem[i].getSequence());
				    	LogUtils.printHexByteArr("PTC_GIFTBOX_RECEIVE_ASK Buffer", sendBuf, 0, nSendLen, 16);
				    	if (send(sendBuf, nSendLen) == false)
				    		return false;
				    	// If any receive fails, the loop stops and the dialog below is not shown.
				    	if (recv() == false)
				    		return false;
					}
					
					// No dialog when the server lists no gifts.
					if (nCount > 0)
					{
						// Alert OK Button
						AlertDialog dialog = new AlertDialog.Builder(mActivity)
						.setTitle("プレゼント !!")
						.setMessage("" + mGiftMsg + "\nプレゼントを受けました。")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						}).create();
						dialog.show();
					}
				}
			}
			catch (Exception e)
			{
				return false;
			}
			
			break;
			
		// Reply to one gift receive request: on success it grants the item through
		// completeGiftBoxItem and adds a line to mGiftMsg; on failure it shows an error dialog and
		// returns false, which stops the gift loop in the caller.
		case PTC_GIFTBOX_RECEIVE_ASK:
			
			try
			{
				nResult = LogUtils.byteArrToInt(data, pos); pos += 4;
				int nSEQ = LogUtils.byteArrToInt(data, pos); pos += 4;
				int nItem = LogUtils.byteArrToInt(data, pos); pos += 4;
				int nCount = LogUtils.byteArrToInt(data, pos); pos += 4;
				byte[] szOption = new byte[MAX_OPTION_SIZE];
				// The 128-byte option field is copied but not used further.
				System.arraycopy(data, pos, szOption, 0, szOption.length); pos += MAX_OPTION_SIZE;
		        
				LogUtils.printDebug("recv", "PTS_GIFTBOX_RECEIVE");
				LogUtils.printDebug("recv", "nResult : " + LogUtils.getHexString(nResult));
				LogUtils.printDebug("recv", "nSEQ : " + nSEQ);
				LogUtils.printDebug("recv", "nItem : " + nItem);
				LogUtils.printDebug("recv", "nCount : " + nCount);

				if (nResult == RESULT_OK)
				{
					LogUtils.printDebug("GiftBox", "Got it !!");
					// Item codes 0 to 12 map to a product name and a save slot from 0 to 2, and
					// codes 200 to 202 use slot 3; any other code matches no case, so nothing is
					// granted and true is still returned.
					switch(nItem)
					{
						case 0:
							completeGiftBoxItem("credits1", 0, nCount);
							mGiftMsg += ("" + nCount + " クレジット (スロット1)\n");
							break;
		                case 1:
							completeGiftBoxItem("credits1", 1, nCount);
							mGiftMsg += ("" + nCount + " クレジット (スロット2)\n");
							break;
		                case 2:
							completeGiftBoxItem("credits1", 2, nCount);
							mGiftMsg += ("" + nCount + " クレジット (スロット3)\n");
							break;
		                case 3:
							completeGiftBoxItem("rebirthitem1", 0, nCount);
							mGiftMsg += ("復活アイテム (スロット1) " + nCount + " 個\n");
							break;
		                case 4:
							completeGiftBoxItem("rebirthitem1", 1, nCount);
							mGiftMsg += ("復活アイテム (スロット2) " + nCount + " 個\n");
							break;
		                case 5:
							completeGiftBoxItem("rebirthitem1", 2, nCount);
							mGiftMsg += ("復活アイテム (スロット3) " + nCount + " 個\n");
							break;
		                case 6:
							completeGiftBoxItem("openallstages", 0, nCount);
							mGiftMsg += "全ステージ開放 (スロット1)\n";
							break;
		                case 7:
							completeGiftBoxItem("openallstages", 1, nCount);
							mGiftMsg += "全ステージ開放 (スロット2)\n";
							break;
		                case 8:
							completeGiftBoxItem("openallstages", 2, nCount);
							mGiftMsg += "全ステージ開放 (スロット3)\n";
							break;
		                case 9:
							completeGiftBoxItem("openharddifficulty", 0, nCount);
							mGiftMsg += "ハードレベルオープン\n";
							break;
		                case 10:
							completeGiftBoxItem("specialfighter", 0, nCount);
							mGiftMsg += "スペシャル飛行機 (スロット1)\n";
							break;
		                case 11:
							completeGiftBoxItem("specialfighter", 1, nCount);
							mGiftMsg += "スペシャル飛行機 (スロット2)\n";
							break;
		                case 12:
							completeGiftBoxItem("specialfighter", 2, nCount);
							mGiftMsg += "スペシャル飛行機 (スロット3)\n";
							break;
		                case 200:
		                	completeGiftBoxItem("c-shield", 3, nCount);
							mGiftMsg += "C-Shield (" + nCount + ")\n";
		                	break;
		                case 201:
		                	completeGiftBoxItem("a-shield", 3, nCount);
							mGiftMsg += "A-Shield (" + nCount + ")\n";
		                	break;
		                case 202:
		    				completeGiftBoxItem("credits1", 3, nCount);
		    				mGiftMsg += ("" + nCount + " クレジット (" + nCount + ")\n");
		    				break;
					}
				}
				else
				{
					// Alert OK Button
					AlertDialog dialog = new AlertDialog.Builder(mActivity)
					.setTitle("プレゼント受ける失敗")
					.setMessage("プレゼントを受けるのを失敗しました。\n" +
								"しばらくしてまた行って下さい。\n\n" + 
								"お客センター: 02-555-0123 (平日 10:00~19:00)")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).create();
					dialog.show();
					// Makes the enclosing gift list loop stop sending receive requests.
					return false;
				}
			}
			catch (Exception e)
			{
				return false;
			}
			
			break;
    	}

		return true;
    }
    
    /**
     * Runs one action as connect, connect request, action, logout, close; ACTION_PURCHASE ends
     * with its own logout and close. A failed exchange closes the connection too. One action runs
     * at a time, since all of them share the socket and buffers.
     */
    public synchronized boolean process(int nProcess)
    {
    	// Synchronized on this object, so one session at a time uses the socket, sendBuf and
    	// szBuf.
    	int pos, nCount, nMsgType, nSize;
    	
    	// Up to three connect attempts, 300 ms apart; after the third failure no request is sent.
    	if (connect() == false)
    	{
    		try
    		{
    			Thread.sleep(300);
    		}
    		catch (Exception e) { ; }
    		// Retry
    		if (connect() == false)
    		{
	    		try
	    		{
	    			Thread.sleep(300);
	    		}
	    		catch (Exception e) { ; }
    			// Retry
    			if (connect() == false)
    				return false;
    		}
    	}
    	
    	// Every action needs the connect request first.
    	if (query_PTC_SERVER_CONNECT_ASK() == false)
    	{
    		// The connection is closed before returning, so the next process call starts from a
    		// new socket.
    		close();
    		return false;
    	}

    	// ACTION_CHARGE and ACTION_PRE_CHARGE have no case and fall to default, which sends
    	// nothing more before logout.
    	switch (nProcess)
    	{
    	
    	case ACTION_FIRST_SMS:

    		// SMS 요청
    		pos = 4;
	    	
	    	// Code
	    	LogUtils.printDebug("send", "code : " + LogUtils.getHexString(PTC_SMS_RECEIVE_ASK));
			
	    	intToByteArr(PTC_SMS_RECEIVE_ASK, sendBuf, pos); pos += 4;
			
	    	// nLen
	    	nSize = pos;
	    	intToByteArr(nSize, sendBuf, 0);
			
			LogUtils.printDebug("send", "nLen : " + nSize);

	    	// Result
	    	LogUtils.printHexByteArr("PTC_SMS_RECEIVE_ASK Buffer", sendBuf, 0, nSize, 16);

	    	if (send(sendBuf, nSize) == false)
	    	{
	    		close();
	    		return false;
	    	}
	    	if (recv() == false)
	    	{
	    		close();
	    		return false;
	    	}

    		break;
    		
    	// Connect request only; nothing more is sent before logout.
    	case ACTION_FIRST_NOTSMS:

    		// Bypass
    		break;
    		
    	case ACTION_MESSAGE:
			
    		// 메시지 처리 요청 등록
    		pos = 4;

			LogUtils.printDebug("send", "PTC_MESSAGE_ASK");
	    	LogUtils.printDebug("send", "code : " + LogUtils.getHexString(PTC_MESSAGE_ASK));
			
	    	// Code
	    	intToByteArr(PTC_MESSAGE_ASK, sendBuf, pos); pos += 4;
	    	
	    	// Simple Data
	    	nMsgType = 0;
	    	intToByteArr(nMsgType, sendBuf, pos); pos += 4;

	    	// nLen
	    	nSize = pos;
	    	intToByteArr(nSize, sendBuf, 0);
			
			LogUtils.printDebug("send", "nLen : " + nSize);
	    	LogUtils.printHexByteArr("PTC_MESSAGE_ASK Buffer", sendBuf, 0, nSize, 16);

	    	if (send(sendBuf, nSize) == false)
	    	{
	    		close();
	    		return false;
	    	}
	    	if (recv() == false)
	    	{
	    		close();
	    		return false;
	    	}
	    	
    		break;
    		
    	// Sends a 20-byte pre-charge frame with the item fields set by actionPurchase; the reply
    	// drives the charge step inside recvBody.
    	case ACTION_PURCHASE:
    	{
    		// 구입 예약 (PreCharge)
    		pos = 4;
			
			LogUtils.printDebug("send", "PTC_PRE_CHARGE_ASK");
	    	LogUtils.printDebug("send", "code : " + LogUtils.getHexString(PTC_PRE_CHARGE_ASK));
			
	    	// Code
	    	intToByteArr(PTC_PRE_CHARGE_ASK, sendBuf, pos); pos += 4;
	    	
	    	intToByteArr(mItemType, sendBuf, pos); pos += 4;
	    	intToByteArr(mItemIndex, sendBuf, pos); pos += 4;
	    	intToByteArr(mItemChargeType, sendBuf, pos); pos += 4;

	    	// nLen
	    	nSize = pos;
	    	intToByteArr(nSize, sendBuf, 0);
			
			LogUtils.printDebug("send", "nLen : " + nSize);

			LogUtils.printDebug("send", "nType : " + mItemType);
			LogUtils.printDebug("send", "nIndex : " + mItemIndex);
			LogUtils.printDebug("send", "nChargeType : " + mItemChargeType);

	    	// Result
	    	LogUtils.printHexByteArr("PTC_PRE_CHARGE_ASK Buffer", sendBuf, 0, nSize, 16);
	    	
	    	// 다 처리한후 접속 종료 (실패해도 연결은 닫는다)
	    	if (send(sendBuf, nSize) && recv())
	    		query_PTC_SERVER_LOGOUT_ASK();
	    	// Logout is sent only when both the send and the receive succeed, but the connection
	    	// is closed either way.
	    	close();

	    	// Returns true even when the purchase exchange failed; its outcome shows only in the
	    	// log and in what recvBody did.
	    	return true;
    	}
    	
    	case ACTION_GIFTBOX:
    	{
    		// Asks for at most MAX_GIFTBOX_LIST entries in one 12-byte list request.
    		nCount = MAX_GIFTBOX_LIST;
    		
    		// 기프트박스 요청 등록
    		pos = 4;
			
			LogUtils.printDebug("send", "PTC_GIFTBOX_LIST_ASK");
	    	LogUtils.printDebug("send", "code : " + LogUtils.getHexString(PTC_GIFTBOX_LIST_ASK));
			
	    	// Code
	    	intToByteArr(PTC_GIFTBOX_LIST_ASK, sendBuf, pos); pos += 4;
	    	
	    	// Count
	    	intToByteArr(nCount, sendBuf, pos); pos += 4;

	    	// nLen
	    	nSize = pos;
	    	intToByteArr(nSize, sendBuf, 0);
			
	    	LogUtils.printDebug("send", "nCount : " + nCount);

	    	// 실패해도 로그아웃까지 진행한다.
	    	if (send(sendBuf, nSize))
	    		recv();
    		
    		// The result of the list exchange is ignored, so logout and close below still run.
    		break;
    	}
    	
    	case ACTION_CHARGE_FAIL:
    	{
    		// The return value is ignored, and logout follows whatever happened.
    		query_PTC_CHARGE_FAIL_ASK(null);
    		break;
    	}
    	// Any other action code sends nothing between the connect request and logout.
    	default:
    		break;
    	}
    	
    	// Closed even when logout fails, so the next connect() opens a new socket.
    	if (query_PTC_SERVER_LOGOUT_ASK() == false)
    	{
    		// A failed logout still closes the connection, and the session reports false.
    		close();
    		return false;
    	}
    	
    	close();
    	
        return true;
    }
    
    /**
     * Runs the SMS registration session on the calling thread, blocking it for the whole exchange;
     * the activity constructor must have run first.
     */
    public static boolean actionFirstSMS()
    {
    	return mPictosoftNetwork.process(ACTION_FIRST_SMS);
    }

    public static boolean actionFirstNOTSMS()
    {
    	return mPictosoftNetwork.process(ACTION_FIRST_NOTSMS);
    }
    
    public static boolean actionMessage()
    {
    	return mPictosoftNetwork.process(ACTION_MESSAGE);
    }
    
    /**
     * Stores the item to buy on the shared instance, then runs the purchase session; pre-charge
     * and charge-fail requests read these fields, and mItemSlot is stored but not sent.
     */
    public static boolean actionPurchase(int nType, int nIndex, int nSlot)
    {
    	Log.d(TAG, "actionPurchase");
    	mPictosoftNetwork.mItemType = nType;
    	mPictosoftNetwork.mItemIndex = nIndex;
    	mPictosoftNetwork.mItemSlot = nSlot;
    	return mPictosoftNetwork.process(ACTION_PURCHASE);
    }

	/**
	 * Declared native, so their bodies are bound through JNI; completeGiftBoxItem is called for
	 * each gift received, and setUsedExecute runs when the verification dialog is confirmed.
	 */
	public static native void setUsedExecute();
	public static native void completePurchasedItem(String itemName);
	public static native void completeGiftBoxItem(String productName, int productIdx, int qty);
	
	/**
	 * Gift lines collected across the nested receive replies of one gift list, then shown in a
	 * single dialog.
	 */
	private String  mGiftMsg = "";
	
    /**
     * Runs on the handler's thread; it forwards the item name to the activity only when
     * itemIndex() is zero or more.
     */
    private void _purchaseItem(PurchaseItem item)
    {
		Log.d(TAG, "_purchaseItem() item.itemIndex():" + item.itemIndex());
    	if (item.itemIndex() >= 0)
    	{
    		mActivity.requestPurchase(item.mItemName);
    	}
    }
    
    // 구매 요청을 핸들러로 전달
    public static void purchaseItem(String name, int slot)
    {
		// Packs name and slot into a PurchaseItem and queues it for _purchaseItem on the handler's
		// thread.
		Message msg = new Message();
		msg.what = HANDLER_PURCHASE_ITEM;
		msg.obj = new PurchaseItem(name, slot);
		mhandler.sendMessage(msg);
    }
    
    // 기프트박스 요청
    private void _fetchGiftBox()
    {
    	// Runs the whole gift box session on the handler's thread, which is also where recvBody
    	// builds its gift dialogs.
    	mPictosoftNetwork.process(ACTION_GIFTBOX);
    }
    
    public static void fetchGiftBox()
    {
    	// Queues _fetchGiftBox on the handler's thread.
    	mhandler.sendEmptyMessage(HANDLER_GIFTBOX);
    }

    public static void certificateSMS()
    {
    	// Queues the SMS prompt on the handler's thread, starting the dialog chain that ends in
    	// _show_certificateVM.
    	mhandler.sendEmptyMessage(HANDLER_SHOW_CERTIFICATESMS);
    }
    
    /**
     * Last dialog of the verification chain: on success its OK button calls setUsedExecute and
     * shows the notice; on failure the button does nothing.
     */
    public static void _show_certificateVM(boolean bOk)
    {
		if (bOk == true)
		{
			AlertDialog dialog = new AlertDialog.Builder(mActivity)
			.setTitle("認証完了")
			.setMessage("認証を完了しました。\nありがとうございます。")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Called only after a successful verification session.
					setUsedExecute();
		            DialogBox.showNotice();
				}
			}).create();
			dialog.show();
		}
		else
		{
			AlertDialog dialog = new AlertDialog.Builder(mActivity)
			.setTitle("認証失敗")
			.setMessage("認証失敗しました。\nhelp@acmegames.example")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			}).create();
			dialog.show();
		}
    }


    /**
     * Shows the result of the SMS registration session; on success its OK button goes on to the
     * verification prompt, and on failure the chain stops.
     */
    public static void _show_certificateSMS(boolean bOk)
    {
		if (bOk == true)
		{
			AlertDialog dialog = new AlertDialog.Builder(mActivity)
			.setTitle("認証完了")
			.setMessage("認証が正常的に完了しました。\nありがとうございました。")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// After successful SMS registration, the user is still asked to run the
					// verification session.
					_show_askVM();
				}
			}).create();
			dialog.show();
		}
		else
		{
			AlertDialog dialog = new AlertDialog.Builder(mActivity)
			.setTitle("認証失敗")
			.setMessage("認証が失敗しました。\nhelp@acmegames.example")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			}).create();
			dialog.show();
		}
    }

    /**
     * Explains the one-time verification and, when confirmed, runs the connect-only session on a
     * new thread, since process blocks on socket input and output.
     */
    public static void _show_askVM()
    {
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
		.setTitle("使用者認証案内")
		.setMessage("最初一回使用者認証を行います。収集項目(利用者の電話番号、ゲームバージョン、決済記録)")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The network exchange runs off the UI thread; its result dialog is posted back.
				new Thread()
				{
					public void run()
					{
						// actionFirstNOTSMS blocks this worker thread; the dialog that shows its
						// result is posted back to mhandler so that it is built on the handler's
						// thread.
						final boolean bOk = actionFirstNOTSMS();
						mhandler.post(new Runnable()
						{
							public void run()
							{
								_show_certificateVM(bOk);
							}
						});
					}
				}.start();
			}
		}).create();
		dialog.show();
    }

    /**
     * Asks for consent to SMS messages: No goes straight to the verification prompt, and Yes runs
     * the SMS registration session on a new thread before showing its result.
     */
    public static void _show_askSMS()
    {
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
		.setTitle("Acmegames SMS 受信案内")
		.setMessage("SMS受信に同意すると、Acmegamesのゲーム情報及び多様な恩恵を受けることができます。同意しますか?")
		.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Declining SMS still leads to the verification prompt, so both answers end in
				// _show_certificateVM.
				_show_askVM();
			}
		})
		.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				new Thread()
				{
					public void run()
					{
						// Runs the SMS session off the handler's thread; its result is posted back
						// to mhandler to show the matching dialog.
						final boolean bOk = actionFirstSMS();
						mhandler.post(new Runnable()
						{
							public void run()
							{
								_show_certificateSMS(bOk);
							}
						});
					}
				}.start();
			}
		}).create();
		dialog.show();
    }
}
