package com.talsara.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

/**
 * USB detector. It is a leak while the device is connected to a USB host (battery plugged into
 * USB, or the sticky USB state broadcast says connected) or USB debugging (ADB) is enabled. Posts
 * 1011 (USB_LEAK_APPEARED) and 1012 (USB_LEAK_DISAPPEARED) when that flips. The ADB setting is
 * re-read on every battery or USB broadcast.
 */
final class UsbDetector extends BroadcastReceiver {

	/** UsbManager.ACTION_USB_STATE, hidden in the SDK; sticky, with boolean extra "connected". */
	private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
	private static final String EXTRA_USB_CONNECTED = "connected";

	private Context context = null;
	private Handler handler = null;
	private boolean running = false;
	private boolean leaking = false;

	private boolean batteryUsb = false;
	private boolean usbConnected = false;

	boolean start(Context context, Handler handler) {
		if (context == null || handler == null) {
			return false;
		}

		// Starting again with the same context is a no-op that returns true.
		if (this.context == context) {
			return true;
		}

		if (!running) {
			this.context = context;
			this.handler = handler;

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(ACTION_USB_STATE);
			Intent sticky;
			try {
				sticky = this.context.registerReceiver(this, filter);
			} catch (IllegalArgumentException e) {
				SaferUtil.writeLog(context.getPackageName(), "UsbDetector:start IllegalArgumentException:" + e.getMessage());
				this.context = null;
				this.handler = null;
				return false;
			}

			running = true;

			// The sticky state (and the ADB setting) is checked right away.
			read(sticky);
			check();
			return true;
		}
		return false;
	}

	/** No 1012 is sent on stop; isLeaking is false afterwards. */
	void stop() {
		if (!running) {
			return;
		}
		try {
			context.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			SaferUtil.writeLog(context.getPackageName(), "UsbDetector:stop IllegalArgumentException:" + e.getMessage());
		}
		context = null;
		handler = null;
		running = false;
		leaking = false;
		batteryUsb = false;
		usbConnected = false;
	}

	boolean isRunning() {
		return running;
	}

	boolean isLeaking() {
		return running && leaking;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (running) {
			read(intent);
			check();
		}
	}

	private void read(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			batteryUsb = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB);
		} else if (ACTION_USB_STATE.equals(intent.getAction())) {
			usbConnected = intent.getBooleanExtra(EXTRA_USB_CONNECTED, false);
		}
	}

	/** Posts only when the leak state flips. */
	private void check() {
		boolean now = batteryUsb || usbConnected || isAdbEnabled();
		if (now != leaking) {
			leaking = now;
			SaferUtil.sendMessage(handler, now ? SAFER.USB_LEAK_APPEARED : SAFER.USB_LEAK_DISAPPEARED, null);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean isAdbEnabled() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
		}
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0;
	}
}
