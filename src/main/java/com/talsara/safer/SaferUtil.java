package com.talsara.safer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * The package's one message helper and one log helper. CaptureAppDetector.postMessage and
 * dispatch hand on to sendMessage; CaptureAppDetector.log and report hand on to writeLog.
 */
final class SaferUtil {

	private static final String TAG = "SAFER";

	private SaferUtil() {
	}

	/**
	 * Posts a new message with what and obj to the handler. A new Message is built every time,
	 * because SaferHandler re-posts the fields of a message it is still handling. Handler's send
	 * is thread-safe, so InitWaiter and OverlayBlinker may call this from their own threads. A
	 * null handler is ignored.
	 */
	static void sendMessage(Handler handler, int what, Object obj) {
		if (handler == null) {
			return;
		}
		// Message.obtain sets the handler as target. A false return from sendMessage, when the
		// looper is quitting, is ignored.
		handler.sendMessage(Message.obtain(handler, what, obj));
	}

	/** One log line under the "SAFER" tag, prefixed with the host package name. */
	static void writeLog(String packageName, String msg) {
		// Every line logs at warn level, whatever it reports.
		Log.w(TAG, "[" + packageName + "] " + msg);
	}
}
