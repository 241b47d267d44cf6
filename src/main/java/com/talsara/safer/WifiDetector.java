package com.talsara.safer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Wi-Fi detector. It is a leak while Wi-Fi is connected to an SSID that is not in the whitelist
 * SAFER fetched. On each change it posts 1001 (WIFI_LEAK_APPEARED, obj: the SSID) and then tries
 * to switch Wi-Fi off, posting 1002 (WIFI_DEACTIVATED) if that was accepted; 1003
 * (WIFI_LEAK_DISAPPEARED) follows when the leak ends, e.g. on the state broadcast of the switch-off.
 * An SSID the app may not read ("<unknown ssid>") is not whitelisted, so it counts as a leak.
 */
final class WifiDetector extends ReceiverDetector {

	/** SAFER's live list of whitelisted SSIDs. */
	private final ArrayList<String> ssidWhitelist;

	private WifiManager wifiManager = null;

	WifiDetector(ArrayList<String> ssidWhitelist) {
		// Kept by reference, so SAFER's later edits apply on the next check. A null list makes
		// every connected SSID a leak.
		this.ssidWhitelist = (ssidWhitelist != null) ? ssidWhitelist : new ArrayList<String>();
	}

	boolean start(Context context, Handler handler) {
		if (context == null || handler == null) {
			return false;
		}

		// Starting again with the same context is a no-op that returns true.
		if (this.context == context) {
			return true;
		}

		if (!running) {
			// WifiManager is taken from the application context so it does not hold the caller's
			// Activity.
			wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				return false;
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			// A connection made before start is checked right away.
			return register(context, handler, filter);
		}
		return false;
	}

	@Override
	void reset() {
		wifiManager = null;
	}

	/** The broadcast is only a trigger; the state is read from WifiManager. */
	@Override
	void check(Intent intent) {
		String ssid = connectedSsid();
		// The switch-off is tried only on a flip to leaking, not on later broadcasts while the
		// leak lasts.
		if (post(ssid != null && !isWhitelisted(ssid), SAFER.WIFI_LEAK_APPEARED, SAFER.WIFI_LEAK_DISAPPEARED, ssid)
				&& leaking && disableWifi()) {
			SaferUtil.sendMessage(handler, SAFER.WIFI_DEACTIVATED, null);
		}
	}

	/** The SSID without its quotes, or null when Wi-Fi is off or not connected. */
	private String connectedSsid() {
		try {
			if (!wifiManager.isWifiEnabled()) {
				return null;
			}
			WifiInfo info = wifiManager.getConnectionInfo();
			// networkId -1 means not connected only while the supplicant has not reached
			// COMPLETED.
			if (info == null || (info.getNetworkId() == -1 && info.getSupplicantState() != SupplicantState.COMPLETED)) {
				return null;
			}
			String ssid = info.getSSID();
			if (ssid == null) {
				// A connection with a null SSID yields "", a leak unless some whitelist entry
				// trims to "".
				return "";
			}
			// From API 17 a UTF-8 SSID comes wrapped in double quotes.
			if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
				// For example, "\"Office\"" becomes Office. An unquoted SSID is kept as is.
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			return ssid;
		} catch (SecurityException e) {
			// Without the permission to read Wi-Fi state, the network counts as not connected.
			SaferUtil.writeLog(context.getPackageName(), "WifiDetector:check SecurityException: " + e.getMessage());
			return null;
		}
	}

	private boolean isWhitelisted(String ssid) {
		for (String allowed : ssidWhitelist) {
			// Entries are trimmed, the SSID is not, and case matters. " Office " matches Office,
			// "office" does not.
			if (allowed != null && allowed.trim().equals(ssid)) {
				return true;
			}
		}
		return false;
	}

	/** setWifiEnabled is refused for apps targeting API 29 or later; then this returns false. */
	@SuppressWarnings("deprecation")
	private boolean disableWifi() {
		try {
			return wifiManager.setWifiEnabled(false);
		} catch (SecurityException e) {
			SaferUtil.writeLog(context.getPackageName(), "WifiDetector:disableWifi SecurityException: " + e.getMessage());
			return false;
		}
	}
}
