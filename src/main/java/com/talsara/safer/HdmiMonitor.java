/*
 * Tracks whether an external display appears attached by listening to several vendor HDMI
 * broadcasts and, on models in the battery check list, to charging changes. register subscribes
 * the receiver once per context. onReceive maps each recognised broadcast to connected or
 * disconnected, stores it in hdmiState and dispatches the same code to the handler.
 * isHdmiConnected reads hdmiState while registered, and unregister releases the receiver and
 * clears the context and handler.
 */
package com.talsara.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * HDMI 리스너, 디바이스 연결 모니터링
 * 
 */

final class HdmiMonitor extends BroadcastReceiver {

	private static final String ACTION_HDMI_PLUG = "android.intent.action.HDMI_PLUG";
	private static final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";
	private static final String ACTION_MOTOROLA_DISPLAY = "com.motorola.intent.action.externaldisplaystate";
	private static final String ACTION_TVOUT_PLUG = "android.intent.action.TVOUT_PLUG";
	private static final String EXTRA_HDMI = "hdmi";

	/**
	 * Last plug state seen from battery broadcasts, true only for USB charging; it starts false,
	 * so the first USB charging broadcast counts as a change.
	 */
	private boolean batteryPlugged;	

	private Context context = null;
	private Handler handler = null;
	private boolean registered = false;

	/** 1021: 연결됨, 1022: 연결 해제 */
	private int hdmiState = SAFER.HDMI_LEAK_DISAPPEARED;

	boolean register(Context context, Handler handler) {
		if (context == null || handler == null) {
			return false;
		}

		if (this.context == context) {
			// assume already registered.
			return true;
		}

		if (!registered) {
			this.context = context;
			this.handler = handler;
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(ACTION_HDMI_PLUG);
			intentfilter.addAction(ACTION_HDMI_PLUGGED);
			intentfilter.addAction(ACTION_MOTOROLA_DISPLAY);
			intentfilter.addAction("com.lge.bridge.HDMI_STATUS"); // LG
			intentfilter.addAction(ACTION_TVOUT_PLUG);
			// Battery broadcasts are subscribed only on models where USB charging is taken as the
			// HDMI signal.
			if (DeviceModelChecks.isInBatteryCheckList()) {
				intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);				
			}
			this.context.registerReceiver(this, intentfilter);

			registered = true;

			return true;
		}
		return false;
	}

	// 등록된 리시버 해제. 이미 해제된 경우 예외처리	 
	void unregister() {
		// Never registered, or already unregistered: there is no receiver to release.
		if (context == null) return;
		try {
			context.unregisterReceiver(this);
			// Release
			context = null; 
			handler = null;
			registered = false;
		} catch (IllegalArgumentException e) {			
			CaptureAppDetector.report(context.getPackageName(), "MonitorHdmi:close IllegalArgumentException:" + e.getMessage());
		}					
    }

	boolean isRegistered() {
		return registered;
	}

	/** HDMI 연결 확인 */
	boolean isHdmiConnected() {
		// unregister does not reset hdmiState, so a stale value is hidden only by this registered
		// check.
		if (registered) 
		{
			return (hdmiState == SAFER.HDMI_LEAK_APPEARED);
		} else 
		{
			return false;
		}
	}

	private int getHdmiState() {
		return hdmiState;
	}

	public void onReceive(Context context, Intent intent) {		
		final Bundle extras = intent != null ? intent.getExtras() : null;
		final String action = intent.getAction();

		// Each action is tested in its own if; since the action strings differ, one broadcast
		// triggers at most one branch.
		if (action.equals(ACTION_MOTOROLA_DISPLAY)) {		

			// A missing hdmi extra reads as 0, but the state changes only when extras exist, so a
			// broadcast of this action without extras is ignored.
			final int hdmi = extras != null ? extras.getInt(EXTRA_HDMI) : 0;

			if (extras != null) {							
				if (1 == hdmi) {					
					hdmiState = SAFER.HDMI_LEAK_APPEARED;										
					CaptureAppDetector.dispatch(handler, SAFER.HDMI_LEAK_APPEARED, null);
				} else {
					hdmiState = SAFER.HDMI_LEAK_DISAPPEARED;															
					CaptureAppDetector.dispatch(handler, SAFER.HDMI_LEAK_DISAPPEARED, null);
				}
			} 
		}

		if (action.equals(ACTION_HDMI_PLUG)) {							
			// A missing state extra defaults to -1, so anything but exactly 1 is treated as
			// disconnected.
			if (1 == intent.getIntExtra("state", -1)) {
				this.hdmiState = SAFER.HDMI_LEAK_APPEARED;								
				CaptureAppDetector.dispatch(this.handler, SAFER.HDMI_LEAK_APPEARED, null);
			} else {
			    this.hdmiState = SAFER.HDMI_LEAK_DISAPPEARED;							
			    CaptureAppDetector.dispatch(this.handler, SAFER.HDMI_LEAK_DISAPPEARED, null);
			}
		}

		if (action.equals(ACTION_HDMI_PLUGGED)) {

			if (extras.getBoolean("state")) { // true: connected, false: disconnected				
				this.hdmiState = SAFER.HDMI_LEAK_APPEARED;												
				CaptureAppDetector.dispatch(this.handler, SAFER.HDMI_LEAK_APPEARED, null);
			} else {
				this.hdmiState = SAFER.HDMI_LEAK_DISAPPEARED;											
				CaptureAppDetector.dispatch(this.handler, SAFER.HDMI_LEAK_DISAPPEARED, null);
			}
		}

		if (action.equals("com.lge.bridge.HDMI_STATUS")) { // LG
			
			// Only status 1 means connected; any other value, including a missing extra read as 0,
			// means disconnected.
			final int status = extras.getInt("status");
			
			if (1 == status) {
				this.hdmiState = SAFER.HDMI_LEAK_APPEARED;												
				CaptureAppDetector.dispatch(this.handler, SAFER.HDMI_LEAK_APPEARED, null);
			} else {
				this.hdmiState = SAFER.HDMI_LEAK_DISAPPEARED;											
				CaptureAppDetector.dispatch(this.handler, SAFER.HDMI_LEAK_DISAPPEARED, null);
			}
		}
		
		// USB 충전 연결 상태로 HDMI 연결을 판단
		if (DeviceModelChecks.isInBatteryCheckList())
		{			
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			{
				final boolean oldValue = batteryPlugged;
				final int plugged = intent.getIntExtra("plugged", 0);

				// USB sets the flag, AC or 0 (unplugged) clears it, and any other plug type keeps
				// the previous value.
				if (BatteryManager.BATTERY_PLUGGED_USB == plugged)
				{
					batteryPlugged = true;
				} else if (BatteryManager.BATTERY_PLUGGED_AC == plugged)
				{
					batteryPlugged = false;
				} else if (plugged == 0)
				{
					batteryPlugged = false;
				}

				// Only a change is reported: USB after unplugged dispatches HDMI_LEAK_APPEARED, a
				// repeated USB broadcast sends nothing, and a switch to AC dispatches
				// HDMI_LEAK_DISAPPEARED.
				if (oldValue != batteryPlugged) 
				{
					if (batteryPlugged == true) 
					{
						this.hdmiState = SAFER.HDMI_LEAK_APPEARED;												
						CaptureAppDetector.dispatch(this.handler, SAFER.HDMI_LEAK_APPEARED, null);
					} 
					else
					{
						this.hdmiState = SAFER.HDMI_LEAK_DISAPPEARED;											
						CaptureAppDetector.dispatch(this.handler, SAFER.HDMI_LEAK_DISAPPEARED, null);
					}
				}
			}
		}
		
		// TV-Out 연결은 처리하지 않음
		action.equals(ACTION_TVOUT_PLUG);
	}
}
