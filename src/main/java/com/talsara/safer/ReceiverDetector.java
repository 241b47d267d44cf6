package com.talsara.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * What the broadcast-driven detectors (Wi-Fi, USB, capture app) share: registering for their
 * broadcasts, stopping, isRunning and isLeaking as SAFER reads them, and posting SAFER's code when
 * the leak state flips. No "disappeared" code is sent on stop; isLeaking is false afterwards.
 */
abstract class ReceiverDetector extends BroadcastReceiver {

	/**
	 * Set only while registered; subclasses read context and handler in check.
	 */
	Context context = null;
	Handler handler = null;
	boolean running = false;
	boolean leaking = false;

	/** Reads the state (the intent is the broadcast, the sticky one on start, or null). */
	abstract void check(Intent intent);

	/** Clears what the detector keeps besides the common state; called on stop. */
	void reset() {
	}

	/** Registers for the filter and checks the state as it is right away. */
	final boolean register(Context context, Handler handler, IntentFilter filter) {
		this.context = context;
		this.handler = handler;
		Intent sticky;
		try {
			// registerReceiver returns the current matching sticky intent, or null, so state from
			// before start is checked at once.
			sticky = context.registerReceiver(this, filter);
		} catch (IllegalArgumentException e) {
			SaferUtil.writeLog(context.getPackageName(), getClass().getSimpleName() + ":start IllegalArgumentException:" + e.getMessage());
			// Cleared because the Wi-Fi and USB detectors treat a matching context as already
			// started.
			this.context = null;
			this.handler = null;
			return false;
		}
		// Set before check so isLeaking reflects what the first check finds.
		running = true;
		check(sticky);
		return true;
	}

	void stop() {
		if (!running) {
			return;
		}
		try {
			// A receiver already unregistered is only logged; the state below is still cleared.
			context.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			SaferUtil.writeLog(context.getPackageName(), getClass().getSimpleName() + ":stop IllegalArgumentException:" + e.getMessage());
		}
		context = null;
		handler = null;
		running = false;
		leaking = false;
		reset();
	}

	boolean isRunning() {
		return running;
	}

	boolean isLeaking() {
		return running && leaking;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// A broadcast delivered after stop is dropped.
		if (running) {
			check(intent);
		}
	}

	/** Posts appeared (with obj) or disappeared when the leak state flips; true when it flipped. */
	final boolean post(boolean now, int appeared, int disappeared, Object obj) {
		// An unchanged state posts nothing, so appeared and disappeared alternate.
		if (now == leaking) {
			return false;
		}
		leaking = now;
		SaferUtil.sendMessage(handler, now ? appeared : disappeared, now ? obj : null);
		return true;
	}
}
