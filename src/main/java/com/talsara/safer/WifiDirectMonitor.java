package com.talsara.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/**
 * Watches Wi-Fi Direct broadcasts and, on each one, asks for the current peer list, flagging when
 * a connected peer is a display or multimedia device or has a blacklisted name.
 */
final class WifiDirectMonitor extends BroadcastReceiver
{
	private Context context = null;

	private Handler handler = null;

	private boolean blacklisted = false;
	private boolean registered = false;
	private boolean notifiedBlacklist = false;

	private WifiP2pManager p2pManager = null;
	private Channel channel = null;
	private PeerListener peerListener = null;
	private Collection<WifiP2pDevice> peerDevices = null;

	private static final ArrayList<String> blacklistNames = new ArrayList<String>(Arrays.asList("push2tv"));

	final class PeerListener
							implements	ConnectionInfoListener,
										PeerListListener
	{
		private WifiDirectMonitor	owner = WifiDirectMonitor.this;

		@Override
		public final void onConnectionInfoAvailable(final WifiP2pInfo info)
		{
			Log.d("LOGGER", "Connected! Host addr: " + info.groupOwnerAddress.getHostAddress());
		}

		@Override
		public final void onPeersAvailable(final WifiP2pDeviceList peers)
		{
			// Peer results can arrive after stop(); ignoring them then keeps the cleared flags
			// from being set again.
			if (owner.registered == false) return;

			// Out with the old, in with the new.
			owner.peerDevices.clear();
			owner.peerDevices.addAll(peers.getDeviceList());

			// Search supported devices
			for (final WifiP2pDevice device : owner.peerDevices)
			{
				Log.d("LOGGER", "deviceName: " + device.deviceName + ", deviceAddress: " + device.deviceAddress);

				final String primaryDeviceType = device.primaryDeviceType;

				Log.d("LOGGER",	"primary device type: " + primaryDeviceType + ", secondary device type: "
								+ device.secondaryDeviceType + ", deviceStatus: " + device.status);

				// The primary device type has the form "category-OUI-subcategory", so the first
				// field is the numeric category, e.g. "7-0050F204-1" gives 7.
				final String[] categories = primaryDeviceType.split("-");
				final String categoryCode = categories[0];

				int category = 0;

				// A non-numeric category leaves 0, which matches neither category and falls
				// through to the name check.
				try { category = Integer.parseInt(categoryCode); } catch (NumberFormatException ignoreEx) { }

				// [7] - Primary device type: Category - Displays
				// [8] - Primary device type: Category - Multimedia Devices
				if ((category == 7 || category == 8) && device.status == WifiP2pDevice.CONNECTED)
				{
					owner.blacklisted = true;

					// The notified flag makes message 1021 go out once per blacklist episode
					// rather than on every peer refresh while the device stays connected.
					if (owner.notifiedBlacklist == false)
					{
						Log.e("LOGGER", "Connected to Displays/Multimedia devices...");

						owner.notifiedBlacklist = true;
						SaferUtil.sendMessage(owner.handler, SAFER.HDMI_LEAK_APPEARED, null);
					}

					return;
				}

				for (final String devName : blacklistNames)
				{
					// Both sides are lowercased with a fixed locale so the substring test does not
					// depend on the device language.
					if (device.deviceName.toLowerCase(Locale.ENGLISH).contains(devName.toLowerCase(Locale.ENGLISH)) && device.status == WifiP2pDevice.CONNECTED)
					{
						owner.blacklisted = true;

						if (owner.notifiedBlacklist == false)
						{
							Log.e("LOGGER", "Connected to blacklist device!!!");

							owner.notifiedBlacklist = true;
							SaferUtil.sendMessage(owner.handler, SAFER.HDMI_LEAK_APPEARED, null);
						}

						return;
					}
				}
			}

			// No blacklisted device is connected. Update current detection status.
			owner.blacklisted = false;

			// Message 1022 is sent only after a 1021 went out, so the handler sees strictly
			// alternating connect and disconnect notices.
			if (owner.notifiedBlacklist == true)
			{
				Log.e("LOGGER", "Disconnected from blacklist device!!!");

				owner.notifiedBlacklist = false;
				SaferUtil.sendMessage(owner.handler, SAFER.HDMI_LEAK_DISAPPEARED, null);
			}
		}
	}

	/**
	 * Wi-Fi P2P exists only from ICS on, so older platforms are refused at construction.
	 */
	WifiDirectMonitor() throws UnsupportedClassVersionError
	{
		if (Build.VERSION.SDK_INT		<	Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			throw new UnsupportedClassVersionError("Support ICS or later.");
		}

		// Construct peer listener
		this.peerListener = new PeerListener();
	}

	final boolean start(final Context context, final Handler handler)
	{
		if (context == null || handler == null) return false;

		// Check the monitoring state
		if (this.context == context)
		{
			return true;
		}
		else if (registered == false)
		{
			this.context = context;
			this.handler = handler;

			// Initialize P2P objects
			p2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
			channel = (p2pManager != null) ? p2pManager.initialize(this.context, this.context.getMainLooper(), null) : null;

			// Initialize collections
			peerDevices = new ArrayList<WifiP2pDevice>();

			// Create broadcasting intent filter
			final IntentFilter intentFilter = new IntentFilter();

			// android.net.wifi.p2p.STATE_CHANGED
			// Notify if WIFI_P2P_STATE_ENABLED or not.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			// android.net.wifi.p2p.PEERS_CHANGED
			// Notify if the available peer list has changed.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			// android.net.wifi.p2p.CONNECTION_STATE_CHANGE
			// Notify if the state of Wi-Fi p2p connectivity has changed.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			// android.net.wifi.p2p.THIS_DEVICE_CHANGED
			// Notify if this device is changed.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

			// Registration must succeed before registered is set, so a failed start leaves the
			// monitor stopped and start() may be retried.
			try
			{
				this.context.registerReceiver(this, intentFilter);
			}
			catch (final IllegalArgumentException ex)
			{
				final String msg = "IllegalArgumentException:" + ex.getMessage();
				SaferUtil.writeLog(this.context.getPackageName(), "MonitorWifiDirect:open "+msg);
				this.context = null;
				return false;
			}

			this.registered = true;

			if (p2pManager		!=	null)
			{
				// Requests the peer list once right away, so a device connected before start is
				// detected without waiting for a broadcast.
				p2pManager.requestPeers(channel, peerListener);
			}

			return true;
		}

		return false;
	}

	/**
	 * The fields are reset only if unregistering succeeds; if it throws, the context and state
	 * stay as they were.
	 */
	final void stop()
	{
		// Never started, or already stopped: there is no receiver to release.
		if (context == null) return;

		try
		{
			context.unregisterReceiver(this);
			context = null;
			handler = null;
			channel = null;
			p2pManager = null;
			registered = false;
			blacklisted = false;
			notifiedBlacklist = false;
		}
		catch (final IllegalArgumentException ex)
		{
			final String msg = "IllegalArgumentException:" + ex.getMessage();
			// context is still set here because the reset lines were skipped when
			// unregisterReceiver threw.
			SaferUtil.writeLog(context.getPackageName(), "MonitorWifiDirect:close "+msg);
		}
	}

	final boolean isRegistered()
	{
		return registered;
	}

	final boolean isBlacklistConnected()
	{
		// Reports a match only while registered, so a stale flag is never reported after stop.
		return registered && blacklisted;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		// Every monitored action triggers a fresh peer request, so detection runs through
		// onPeersAvailable whatever the action is.
		if (p2pManager		!=	null)
		{
			p2pManager.requestPeers(channel, peerListener);
		}

		// android.net.wifi.p2p.STATE_CHANGED ===========================================================================
		// 루틴 : 사용자가 WiFi를 켜거나 끄면서 발생하는 이벤트를 받음
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
		{
			Log.i("SAFER", "STATE_CHANGED_ACTION ");

			intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
		}
		// android.net.wifi.p2p.PEERS_CHANGED ===========================================================================
		// Broadcast intent action indicating that the available peer list has changed.
		else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
		{
			Log.i("SAFER", "PEERS_CHANGED_ACTION ");
		}
		// android.net.wifi.p2p.CONNECTION_STATE_CHANGE =================================================================
		// Broadcast intent action indicating that the state of Wi-Fi p2p connectivity has changed.
		else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
		{
			Log.i("SAFER", "CONNECTION_CHANGED_ACTION ");

			if (p2pManager		==	null) return;

			// This is extra information sent with the CONNECTION_CHANGE_ACTION broadcast intent action indicating that the state of Wi-Fi p2p connectivity has changed.
			final NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

			networkInfo.isConnected();
		}
		// android.net.wifi.p2p.THIS_DEVICE_CHANGED =====================================================================
		// Broadcast intent action indicating that this device's details have changed.
		else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))
		{
			Log.i("SAFER", "THIS_DEVICE_CHANGED_ACTION ");
		}
	}
}
