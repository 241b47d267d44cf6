package com.talsara.safer;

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
final class UsbDetector extends ReceiverDetector {

	/** UsbManager.ACTION_USB_STATE, hidden in the SDK; sticky, with boolean extra "connected". */
	private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
	private static final String EXTRA_USB_CONNECTED = "connected";

	/**
	 * Each broadcast kind updates only its own flag, so both values persist between broadcasts.
	 */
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
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(ACTION_USB_STATE);
			// The sticky state (and the ADB setting) is checked right away.
			return register(context, handler, filter);
		}
		return false;
	}

	@Override
	void reset() {
		batteryUsb = false;
		// Cleared on stop so a later start does not begin from old values.
		usbConnected = false;
	}

	@Override
	void check(Intent intent) {
		read(intent);
		// ADB is read only here, so toggling it is noticed on the next battery or USB broadcast.
		post(batteryUsb || usbConnected || isAdbEnabled(), SAFER.USB_LEAK_APPEARED, SAFER.USB_LEAK_DISAPPEARED, null);
	}

	private void read(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			// Only USB counts; AC or wireless charging is no leak. A missing extra reads as 0,
			// unplugged.
			batteryUsb = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB);
		} else if (ACTION_USB_STATE.equals(intent.getAction())) {
			usbConnected = intent.getBooleanExtra(EXTRA_USB_CONNECTED, false);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean isAdbEnabled() {
		// ADB_ENABLED is read from Settings.Global from API 17, and from Settings.Secure before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
		}
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0;
	}
}
