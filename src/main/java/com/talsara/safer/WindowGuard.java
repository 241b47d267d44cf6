package com.talsara.safer;

import android.content.Context;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

/**
 * Guards a window against screenshots and screen recording with FLAG_SECURE. SAFER treats a
 * successful start as its master switch. Posts 1061 (SCREENSHOT_PROTECTED) when the flag is set;
 * SAFER itself reports 1062 when start fails.
 */
final class WindowGuard {

	private Context context = null;
	private Handler handler = null;
	private Window window = null;
	private boolean running = false;
	/** The window already had FLAG_SECURE before start, so stop leaves it set. */
	private boolean wasSecure = false;

	boolean start(Context context, Handler handler, Window window) {
		if (context == null || handler == null || window == null) {
			return false;
		}

		// Starting again on the same window is a no-op that returns true.
		if (running && this.window == window) {
			return true;
		}

		if (!running) {
			try {
				// Read before addFlags, or wasSecure would always be true.
				wasSecure = isSecure(window);
				window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			} catch (RuntimeException e) {
				// e.g. called off the UI thread once the window is attached
				CaptureAppDetector.log(context.getPackageName(), "WindowGuard:start " + e);
				return false;
			}
			// The flag is read back, and a start only counts once it is really set.
			if (!isSecure(window)) {
				return false;
			}

			// Fields are set only on success, so a failed start leaves the guard stopped and a
			// retry runs fully.
			this.context = context;
			this.handler = handler;
			this.window = window;
			running = true;

			// Sent only on a real start, never for the repeated-start no-op.
			SaferUtil.sendMessage(handler, SAFER.SCREENSHOT_PROTECTED, null);
			return true;
		}
		// Running on another window: false, and the first window stays guarded.
		return false;
	}

	/** Clears FLAG_SECURE again, unless the window had it before start. */
	void stop() {
		if (!running) {
			return;
		}
		try {
			if (!wasSecure) {
				// Clearing a flag the window had before start would drop protection it already
				// had.
				window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		} catch (RuntimeException e) {
			CaptureAppDetector.log(context.getPackageName(), "WindowGuard:stop " + e);
		}
		// Cleared even if clearFlags threw, so the guard counts as stopped though the flag may
		// remain.
		context = null;
		handler = null;
		window = null;
		running = false;
	}

	boolean isRunning() {
		return running;
	}

	private static boolean isSecure(Window window) {
		return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
	}
}
