package kr.ixvito.bigplayplus.common;

import android.util.Log;

/**
 * Static wrappers over android.util.Log that print nothing unless displayLog is true.
 */
public class MLog {
	/**
	 * Off by default, so every call below is a no-op until some caller sets this to true.
	 */
	public static boolean displayLog = false;
	
	/**
	 * 정보 출력
	 * @param #1 TAG
	 * @param #2 message
	 */
	public static void i(String tag, String msg) {
		if(displayLog)
			Log.i(tag, msg);
	}
	
	/**
	 * 경고 출력
	 * @param #1 TAG
	 * @param #2 message
	 */
	public static void w(String tag, String msg) {
		if(displayLog)
			Log.w(tag, msg);
	}
	
	/**
	 * 경고 출력
	 * @param #1 TAG
	 * @param #2 message
	 * @param #3 Exception
	 */
	public static void w(String tag, String msg, Exception tr) {
		// Exception is a Throwable, so this overload only fixes overload choice; both reach the
		// same Log.w call.
		if(displayLog)
			Log.w(tag, msg, tr);
	}
	
	/**
	 * 경고 출력
	 * @param #1 TAG
	 * @param #2 message
	 * @param #3 Throwable
	 */
	public static void w(String tag, String msg, Throwable tr) {
		if(displayLog)
			Log.w(tag, msg, tr);
	}
	
	/**
	 * 디버그 출력
	 * @param #1 TAG
	 * @param #2 message
	 */
	public static void d(String tag, String msg) {
		if(displayLog)
			Log.d(tag, msg);
	}
	
	/**
	 * 에러 출력
	 * @param #1 TAG
	 * @param #2 message
	 */
	public static void e(String tag, String msg) {
		if(displayLog)
			Log.e(tag, msg);
	}
	
	/**
	 * 에러 출력
	 * @param #1 TAG
	 * @param #2 message
	 * @param #3 Throwable
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if(displayLog)
			Log.e(tag, msg, tr);
	}
	
	/**
	 * 상세 출력
	 * @param #1 TAG
	 * @param #2 message
	 */
	public static void v(String tag, String msg) {
		if(displayLog)
			Log.v(tag, msg);
	}
}
