package com.talsara.safer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen-capture app detector. It is a leak while any package named in the app_blacklist file
 * (written by SAFER.saveAppBlacklist as {"app_blacklist":[...]} in getFilesDir()) is installed.
 * Checks on start and on every package added, removed or replaced broadcast, and posts 1041
 * (obj: the package found) and 1042 on each change. SAFER does not stop it on APP_PAUSE.
 *
 * Also holds the static log and message names the package's classes call; they hand on to
 * SaferUtil.
 */
final class CaptureAppDetector extends ReceiverDetector {

	/**
	 * File name and JSON key must both match what SAFER.saveAppBlacklist writes.
	 */
	private static final String BLACKLIST_FILE_NAME = "app_blacklist";
	private static final String BLACKLIST_JSON_KEY = "app_blacklist";

	/** Application context for the package manager and the blacklist file. */
	private final Context appContext;

	static void log(String packageName, String msg) {
		SaferUtil.writeLog(packageName, msg);
	}

	static void report(String packageName, String msg) {
		SaferUtil.writeLog(packageName, msg);
	}

	static void postMessage(Handler handler, int what, Object obj) {
		SaferUtil.sendMessage(handler, what, obj);
	}

	static void dispatch(Handler handler, int what, Object obj) {
		SaferUtil.sendMessage(handler, what, obj);
	}

	CaptureAppDetector(Context context) {
		Context app = context.getApplicationContext();
		// The application context is kept rather than the caller's, so a started detector does not
		// hold an Activity.
		this.appContext = (app != null) ? app : context;
	}

	boolean start(Context context, Handler handler) {
		if (context == null || handler == null) {
			return false;
		}

		// SAFER calls start without an isRunning check (restoreSecureFlags), so starting again
		// while running is a no-op that returns true.
		if (running) {
			return true;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI. A filter with no data scheme matches only
		// intents without data, so none of them would arrive.
		filter.addDataScheme("package");
		// An app installed before start is reported right away.
		return register(context, handler, filter);
	}

	/** Re-reads the blacklist and posts only when the leak state flips. */
	@Override
	void check(Intent intent) {
		String found = null;
		// The file is re-read on each broadcast, so a rewritten blacklist counts from the next
		// package change. The first installed entry wins.
		for (String packageName : readBlacklist()) {
			if (isInstalled(packageName)) {
				found = packageName;
				break;
			}
		}
		// post only fires on a flip. A change from one blacklisted package to another posts
		// nothing, and the obj stays the first one found.
		post(found != null, SAFER.SCREENCAPTUREAPP_LEAK_APPEARED, SAFER.SCREENCAPTUREAPP_LEAK_DISAPPEARED, found);
	}

	private boolean isInstalled(String packageName) {
		try {
			// Flags 0: only existence matters. NameNotFoundException means not installed.
			appContext.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The file SAFER wrote, or an empty list when it is missing or unreadable. */
	private ArrayList<String> readBlacklist() {
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(appContext.getFilesDir(), BLACKLIST_FILE_NAME);
		if (!file.exists()) {
			return list;
		}

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buf = new byte[(int) file.length()];
			int off = 0;
			int n;
			// read may return fewer bytes than asked, so it loops until the buffer is full or the
			// file ends. Only off bytes are parsed.
			while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
				off += n;
			}
			// SAFER writes the file in the platform default charset.
			JSONArray array = new JSONObject(new String(buf, 0, off)).getJSONArray(BLACKLIST_JSON_KEY);
			for (int i = 0; i < array.length(); i++) {
				String packageName = array.getString(i).trim();
				// Blank entries are skipped so no empty package name is looked up.
				if (packageName.length() > 0) {
					list.add(packageName);
				}
			}
		} catch (IOException e) {
			log(appContext.getPackageName(), "CaptureAppDetector:readBlacklist IOException: " + e.getMessage());
		} catch (JSONException e) {
			log(appContext.getPackageName(), "CaptureAppDetector:readBlacklist JSONException: " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return list;
	}
}
