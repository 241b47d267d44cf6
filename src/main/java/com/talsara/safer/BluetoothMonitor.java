/*
 * Watches the Bluetooth adapter's state-change broadcasts and tries to switch Bluetooth off
 * whenever it turns on, reporting each outcome to the handler given at registration. register
 * stores the context and handler, records the current adapter state and subscribes the receiver.
 * onReceive then refreshes previousState on every change, calls disableBluetooth on STATE_ON, and
 * uses disableSucceeded to decide whether STATE_OFF reports the leak as gone. unregister releases
 * the receiver and clears the context and handler.
 */
package com.talsara.safer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

final class BluetoothMonitor extends BroadcastReceiver
{
	/** 컨텍스트 */
	private Context context;
	/** 핸들러 */
	private Handler handler;
	/** 블루투스 어댑터 */
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Last adapter state read, one of the BluetoothAdapter STATE_ constants; set at registration
	 * and overwritten on every state-change broadcast.
	 */
	private int previousState;
	/** 블루투스 동작 확인 플래그 */
	private boolean disableSucceeded = true;
	/** 등록 확인 플래그 */
	private boolean registered = false;	

	// 핸들러 메시지: 1052 비활성화 성공, 1051 비활성화 실패, 1053 사용자가 끔
	boolean register(Context context, Handler handler) 
	{
		if (context == null || handler == null) 
		{
			return false;
		}

		// The same context means this receiver is already subscribed there, so success is reported
		// without registering twice.
		if (this.context == context)
		{
			return true;
		}

		if (!registered) 
		{
			this.context = context;
			this.handler = handler;

			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A device without a Bluetooth adapter has no adapter to read; its Bluetooth counts as off.
			previousState = bluetoothAdapter != null ? bluetoothAdapter.getState() : BluetoothAdapter.STATE_OFF;

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			// registerReceiver returns a sticky intent matching the filter, or null; only in the
			// null case does registration itself check whether Bluetooth is already on and try to
			// turn it off.
			Intent intent = this.context.registerReceiver(this, filter);		

			if (intent == null) 
			{				
				if (previousState == BluetoothAdapter.STATE_ON)				
				{
					// Any result other than 1, including the -1 returned when disable throws,
					// counts as a failed disable and is reported as a leak.
					if (disableBluetooth() == 1) 
					{
						CaptureAppDetector.dispatch(this.handler, SAFER.BLUETOOTH_DEACTIVATED, null);
						disableSucceeded = true;
					} 
					else {
						CaptureAppDetector.dispatch(this.handler, SAFER.BLUETOOTH_LEAK_APPEARED, null);
						disableSucceeded = false;

					}
				}
			}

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
            CaptureAppDetector.report(context.getPackageName(), "MonitorBluetooth:close IllegalArgumentException:" + e.getMessage());
        }
    }

    /** 등록 상태 */
    boolean isRegistered() {
        return registered;
    }

    /** 블루투스 동작 여부 */
    private boolean isBluetoothOn() {
        // Before registration or after unregister this reports off, whatever state was last
        // stored.
        if (registered)
        {
            return (previousState == BluetoothAdapter.STATE_ON);
        }
        return false;
    }

    private int getState()
    {
        return previousState;
    }

    public final void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        {
            // The state is re-read from the adapter instead of being taken from the intent's
            // extras.
            previousState = bluetoothAdapter.getState();
            switch (previousState)
            {
                case BluetoothAdapter.STATE_OFF:
                    // disableSucceeded starts true, so STATE_OFF reports the leak as gone only
                    // after a disable attempt has failed; e.g. a failed disable followed by the
                    // user switching Bluetooth off sends BLUETOOTH_LEAK_DISAPPEARED.
                    if (!disableSucceeded)
                    {
                        CaptureAppDetector.dispatch(handler, SAFER.BLUETOOTH_LEAK_DISAPPEARED, null);
                        return;
                    }											
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (disableBluetooth() == 1)
                    {
                        CaptureAppDetector.dispatch(handler, SAFER.BLUETOOTH_DEACTIVATED, null);
                        disableSucceeded = true;
                    } 
                    else 
                    {
                        CaptureAppDetector.dispatch(handler, SAFER.BLUETOOTH_LEAK_APPEARED, null);
                        disableSucceeded = false;
                        return;
                    }
                    break;
            }
        }
    }

    /** 1: 비활성화 성공, 0: 실패, -1: 예외 */
    private int disableBluetooth()
    {
        // Stays -1 when disable throws; 1 and 0 come from the adapter's own boolean result.
        int result = -1;
        try 
        {				
            result = bluetoothAdapter.disable() ? 1 : 0;				
        } catch (SecurityException e) {			
            CaptureAppDetector.report(context.getPackageName(), "MonitorBluetooth:disableBluetooth SecurityException: " + e.getMessage());
        } catch (Exception e) {
            CaptureAppDetector.report(context.getPackageName(), "MonitorBluetooth:disableBluetooth Exception: " + e.getMessage());
        }
        return result;
    }


}
