/*
 * Writes timestamped info-level lines to the Android log under one fixed tag, and formats ints,
 * longs and byte ranges as hex for those lines. The three printDebug overloads funnel into the
 * single-string one, which adds the date, the time and the SERVER_NAME prefix. The printDebug
 * overloads and printLine are gated by the constant B_MODE, which is true.
 */
package kr.syrivan.zaparay;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogUtils {
	
	/**
	 * Checked by printDebug and printLine but not by printHexByteArr, which always logs.
	 */
	private static final boolean B_MODE = true;
	private static final String TAG = "cocos2d-x debug info";
	public static final String SERVER_NAME = "TSTORE";

	public static void printDebug(String message) {
		if( B_MODE ){
			Calendar cal = Calendar.getInstance();
			// Both formatters read the same Calendar instant, so the date and time in one line
			// agree.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");

			String sdate = sdf.format(cal.getTime());
			String stime = sdf2.format(cal.getTime());
			
			Log.i(TAG, "## " + SERVER_NAME+" ["+sdate+" "+stime+"]" + message);
		}
	}
	
	public static void printDebug(Object obj, String message) {
		if( B_MODE ){
			printDebug(" (" + getClassName(obj.getClass().getName()) + ") ## "+ message);
		}
	}

	public static void printDebug(String name, String message) {
		if( B_MODE ){
			printDebug(" ("+name+") ## "+message);
		}
	}
	
	public static void printLine() {
		if( B_MODE ){
			Log.i(TAG, "===========================================================================");
		}
	}
	
	// Strips the package and keeps at most the first 4 bytes of the simple name
	public static String getClassName(String fullname){
		
		// Example: "kr.syrivan.zaparay.DialogBox" loses one dotted prefix per pass until it
		// becomes "DialogBox", which is then cut to "Dial". A name without dots skips the loop
		// entirely.
		String simpleName = fullname;
		
		if( simpleName == null ) return null;
		
		for(;;){
			int index = simpleName.indexOf(".");
			
			if( index < 0)
				break;
			
			simpleName = simpleName.substring(index+1);
		}
		
		if( simpleName.length() > 4 ){
			// The cut counts bytes in the default charset, not characters.
			simpleName = new String(simpleName.getBytes(), 0, 4);
		}
			
		return simpleName;
	}

	public static boolean getMode() {
		return B_MODE;
	}

	/**
	 * Left-pads to eight hex digits, and negatives come out as their two's-complement digits. For
	 * example, 255 gives 0x000000ff and -1 gives 0xffffffff.
	 */
	public static String getHexString(int data) {
		StringBuffer strBuf = new StringBuffer(Integer.toHexString(data));
		int len = strBuf.length();

		for ( int i = 0 ; i < 8 - len ; ++i ){
			strBuf.insert(0, '0');
		}

		return new String("0x" + strBuf );
	}
	
    /**
     * Pads the high and low 32-bit halves separately to eight digits each, giving 0x followed by
     * sixteen digits. For example, 1L << 32 gives 0x0000000100000000.
     */
    public static String getHexString(long data) {
        StringBuffer strBuf = new StringBuffer(Integer.toHexString( (int)(data >> 32) ));

        int len = strBuf.length();

        for ( int i = 0 ; i < 8 - len ; ++i ){
            strBuf.insert(0, '0');
        }

        String returnValue = new String("0x" + strBuf );
        
        strBuf.delete(0, strBuf.length());
        strBuf.append(Integer.toHexString( (int)data ));

        len = strBuf.length();

        for ( int i = 0 ; i < 8 - len ; ++i ){
            strBuf.insert(0, '0');
        }

        return returnValue + strBuf; 
    }

	/**
	 * Logs size bytes from start in rows of linsize. Each row holds the offset just past its last
	 * byte, then hex pairs, a tab and the raw bytes as text. Expects size of at least 1, since the
	 * loop reads one byte before its first exit check.
	 */
	public static void printHexByteArr(String title, byte[] arr, int start, int size, int linsize){

		Log.i(TAG, "===========================================================================");
		Log.i(TAG, title + ", size : " + size);
		
		int index 		 = start;
		int lineCharCnt  = 0;
		int lineMax      = linsize;
		int lineStartIndex = index;
		String lineHexStr = "";

		while (true) {
			lineHexStr += byteToHex( arr[index] );

			++index;
			++lineCharCnt;

			if( (index-start) % lineMax == 0 ){
				String lineStr = new String(arr, lineStartIndex, lineMax);
				lineHexStr += "\t";
				lineHexStr += lineStr;

				Log.i(TAG, getHexString(index-start) + "\t" + lineHexStr );

				lineHexStr = "";
				lineCharCnt = 0;
				lineStartIndex = index;
			}

			if( (index-start) == size )
				break;
		}

		// Pads the last, partial row with two spaces per missing byte so its text column lines up.
		// When size is a multiple of linsize, this row has no bytes and is all padding.
		for ( int i = lineCharCnt; i < lineMax ; ++i) {
			lineHexStr += "  ";
		}

		String lineStr = new String(arr, lineStartIndex, lineCharCnt);
		lineHexStr += "\t";
		lineHexStr += lineStr;

		Log.i(TAG, getHexString(index-start) + "\t" + lineHexStr );
		Log.i(TAG, "===========================================================================");
	}

	/**
	 * Assembles four bytes in little-endian order. Masking each shifted byte drops sign extension,
	 * so 01 00 00 00 gives 1.
	 */
	public static int byteArrToInt(byte[] data, int pos) {
		return ( (data[pos] & 0x000000ff) 
			   | ((data[pos+1] << 8) &	0x0000ff00) 
			   | ((data[pos+2] << 16) & 0x00ff0000)
			   | ((data[pos+3] << 24) & 0xff000000));
	}
	
    /**
     * Evaluates the same int expression and widens it afterwards, so the result is sign-extended
     * from bit 31: ff ff ff ff gives -1.
     */
    public static long byteArrToLong(byte[] data, int pos) {
        return ( (data[pos] & 0x000000ff) 
               | ((data[pos+1] << 8) &  0x0000ff00) 
               | ((data[pos+2] << 16) & 0x00ff0000)
               | ((data[pos+3] << 24) & 0xff000000));
    }

	/**
	 * Masking with 255 turns negative bytes into 0 to 255, so (byte)-1 gives "ff". Single digits
	 * get a leading zero.
	 */
	public static String byteToHex(byte b) {
		String retValue = Integer.toHexString( b & 255 );
		if (retValue.length() == 1)
			retValue = "0" + retValue;
		return retValue;
	}

	public static void main(String[] args) {
		String test = "0";
		
		LogUtils.printHexByteArr("test", test.getBytes(), 0, test.getBytes().length, 16);

		Log.i(TAG, "==" + byteToHex((byte)0));
	}
}
