/*
 * Keeps one instance that guards an Activity from screen leaks. A full-screen overlay image covers
 * the content, a WindowGuard is started, and Wi-Fi, USB, HDMI with Wi-Fi Direct, capture-app and
 * Bluetooth detectors run as SECURE_FLAGS ask. getInstance reads asset config.json and, unless the
 * device looks rooted or emulated, starts three fetcher threads and InitWaiter. SaferHandler
 * receives detector and thread messages: INIT_DONE_MESSAGE sets ready and restores saved flags,
 * and each handled message recomputes overlay visibility and may be forwarded to the caller's
 * handler. Flag calls work only while both ready and active are true. setEvent saves running
 * detectors on pause and restarts them on resume.
 */
package com.talsara.safer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The single instance lives in a static field set by getInstance. Fetcher threads write the three
 * result fields and the fetched lists directly on this object.
 */
public class SAFER {
	/**
	 * Internal message codes. OverlayBlinker posts BLINK_MESSAGE, which SaferHandler also forwards
	 * to the caller, and InitWaiter posts INIT_DONE_MESSAGE, which it does not.
	 */
	private static final int BASE_MESSAGE = 1000;

	static final int BLINK_MESSAGE = 2000;

	static final int INIT_DONE_MESSAGE = 3000;

	/** Wi-Fi leak detected. **/
	public static final int WIFI_LEAK_APPEARED = BASE_MESSAGE + 1;

	/** Wi-Fi deactivated. **/
	public static final int WIFI_DEACTIVATED = BASE_MESSAGE + 2;

	/** Wi-Fi leak disappeared. **/
	public static final int WIFI_LEAK_DISAPPEARED = BASE_MESSAGE + 3;

	/** USB leak detected. **/
	public static final int USB_LEAK_APPEARED = BASE_MESSAGE + 11;

	/** USB leak disappeared. **/
	public static final int USB_LEAK_DISAPPEARED = BASE_MESSAGE + 12;

	/** HDMI leak detected. **/
	public static final int HDMI_LEAK_APPEARED = BASE_MESSAGE + 21;

	/** HDMI leak disappeared. **/
	public static final int HDMI_LEAK_DISAPPEARED = BASE_MESSAGE + 22;

	/** Screen capture application detected. **/
	public static final int SCREENCAPTUREAPP_LEAK_APPEARED = BASE_MESSAGE + 41;

	/** Screen capture application disappeared. **/
	public static final int SCREENCAPTUREAPP_LEAK_DISAPPEARED = BASE_MESSAGE + 42;

	/** Emulator detected. **/
	public static final int EMULATOR_LEAK_APPEARED = BASE_MESSAGE + 31;

	/** Rooted device detected. **/
	public static final int ROOTING_LEAK_APPEARED = BASE_MESSAGE + 32;

	/**
	 * Bluetooth codes use offsets 51 to 53, so BLUETOOTH_LEAK_APPEARED is 1000 + 51 = 1051. Like
	 * the other detector codes, SaferHandler forwards all three to the caller's handler.
	 */
	public static final int BLUETOOTH_LEAK_APPEARED = BASE_MESSAGE + 51;

	public static final int BLUETOOTH_DEACTIVATED = BASE_MESSAGE + 52;

	public static final int BLUETOOTH_LEAK_DISAPPEARED = BASE_MESSAGE + 53;

	/** SCREEN_CAPTURE is protected. **/
	public static final int SCREENSHOT_PROTECTED = BASE_MESSAGE + 61;

	/** SCREEN_CAPTURE is not protected. **/
	public static final int SCREENSHOT_NOT_PROTECTED = BASE_MESSAGE + 62;

	/** SAFER is available. **/
	public static final int SAFER_AVAILABLE = BASE_MESSAGE + 71;

	/** Not support device. **/
	public static final int NOT_SUPPORT_MODEL = BASE_MESSAGE + 73;

	/** Not the latest library. **/
	public static final int NOT_LATEST_LIBRARY = BASE_MESSAGE + 74;

	/** License check failed. **/
	public static final int LICENSE_CHECK_FAILED = BASE_MESSAGE + 75;

	/**
	 * The app's package name is appended to this to name the SharedPreferences file that setEvent
	 * writes on pause and restoreSecureFlags reads.
	 */
	private static final String PREFS_NAME_PREFIX = "com.talsara.capture_safer.started_functions.";

	/**
	 * Each START_KEY holds whether one detector was running at pause. A missing key reads as false
	 * on restore.
	 */
	private static final String WIFI_START_KEY = "SAFER.WIFI_START";

	private static final String HDMI_START_KEY = "SAFER.HDMI_START";

	private static final String BLUETOOTH_START_KEY = "SAFER.BLUETOOTH_START";

	private static final String USB_START_KEY = "SAFER.USB_START";

	private static final String CAPTUREAPP_START_KEY = "SAFER.CAPTUREAPP_START";

	/**
	 * Names the file in the app's internal files directory written by saveAppBlacklist.
	 * BLACKLIST_JSON_KEY is the only top-level key of the JSON object stored there.
	 */
	private static String BLACKLIST_FILE_NAME = "app_blacklist";

	private static String BLACKLIST_JSON_KEY = "app_blacklist";

	/** 액티비티 핸들러 **/
	private Handler handler;

	/**
	 * When true, setEvent saves the running detectors on pause and restoreSecureFlags starts them
	 * again. getInstance overwrites it on every call.
	 */
	private boolean restoreFlags;

	/**
	 * Overlay images come from assets, or become 1x1 black bitmaps when opening an asset throws.
	 * setupOverlayViews picks one by the current orientation.
	 */
	private Bitmap landscapeImage;

	private Bitmap portraitImage;

	public enum APPLICATION_EVENT {
		APP_RESUME, APP_PAUSE
	}

	/**
	 * Each flag maps to one detector. setSecureFlag starts that detector when the flag is present
	 * and stops it when the flag is absent.
	 */
	public enum SECURE_FLAGS {
		SAFER_WIFI, SAFER_USB, SAFER_HDMI, SAFER_SCREENCAPTURE_APP, SAFER_BLUETOOTH
	};

	/**
	 * setSecureFlag returns a set of these: SUCCESS alone, or FAIL together with
	 * SAFER_UNAVAILABLE, SECURE_FLAGS_NULL or one START_ERROR per detector that did not start.
	 */
	public enum RETURN_CODES {
		SUCCESS, FAIL,
		SECURE_FLAGS_NULL,
		SAFER_UNAVAILABLE,
		WIFI_START_ERROR, WIFI_STOP_ERROR,
		BLUETOOTH_START_ERROR, BLUETOOTH_STOP_ERROR,
		USB_START_ERROR, USB_STOP_ERROR,
		HDMI_START_ERROR, HDMI_STOP_ERROR,
		SCREENCAPTURE_APP_START_ERROR, SCREENCAPTURE_APP_STOP_ERROR, EMULATOR_START_ERROR, ROOTING_START_ERROR, SCREENCAPTURE_KEY_START_ERROR
	};

	/**
	 * Marked volatile so the double-checked creation in getInstance publishes a fully built object
	 * to threads that read it without the lock.
	 */
	private static volatile SAFER instance;

	// singleton activity, context
	private Activity activity;

	/**
	 * Always assigned together with activity, both in the constructor and when getInstance or
	 * updateInstance switches to a new activity.
	 */
	Context context;

	/**
	 * A full-screen image added last to the content, so VISIBLE covers the app and INVISIBLE
	 * reveals it.
	 */
	private ImageView overlayView;

	private WifiDetector wifiDetector;

	private UsbDetector usbDetector;

	private HdmiMonitor hdmiDetector;

	/**
	 * Starts and stops together with HDMI detection and counts as a leak through
	 * isBlacklistConnected.
	 */
	private WifiDirectMonitor wifiDirectMonitor;

	/**
	 * Created once and reused. A successful start sets active, and stopping it on pause clears
	 * active.
	 */
	private WindowGuard windowGuard;

	private CaptureAppDetector captureAppDetector;

	private BluetoothMonitor bluetoothDetector;

	/**
	 * Holds the flags the caller asked for, minus any whose detector failed to start.
	 * setSecureFlag adopts the caller's set object itself, so removals on failure also show in
	 * that object.
	 */
	private EnumSet<SECURE_FLAGS> secureFlags;

	/**
	 * The three URLs come from config.json. fetchConfig compares its argument against them to
	 * choose which field the TEXT nodes fill.
	 */
	String versionUrl;

	String appBlacklistUrl;

	String ssidWhitelistUrl;

	// flags
	private boolean ready;

	/**
	 * isAvailable needs both this flag and ready. active is set after startWindowGuard succeeds
	 * and cleared on pause or when the guard fails to start again.
	 */
	private boolean active; // false to pause

	/**
	 * Decided once in the constructor from DeviceModelChecks. When false, no initialization runs
	 * and the overlay stays visible.
	 */
	private boolean supported; // false on unsupported model

	/**
	 * Filled from the text inside a version element by fetchConfig. It starts as an empty string
	 * once initialization runs.
	 */
	private String serverVersion;

	/**
	 * Holds SSIDs from the whitelist fetch. It is passed to WifiDetector when that detector is
	 * first created.
	 */
	private ArrayList<String> wifiWhiteList;

	/**
	 * Holds package names from the blacklist fetch. saveAppBlacklist merges them into
	 * assetAppBlacklist.
	 */
	ArrayList<String> appBlackList;

	/**
	 * Starts with the determined_app_blacklist array from config.json. Its contents are what
	 * saveAppBlacklist writes to the blacklist file.
	 */
	ArrayList<String> assetAppBlacklist;

	// configuration fetch results
	int versionCheckResult;

	/**
	 * Each result is -1 until its fetcher thread finishes, then 1 for success or 0 for failure.
	 * InitWaiter waits until all three have changed.
	 */
	int ssidCheckResult;

	int appBlacklistResult;

	/**
	 * Every detector and the helper threads post to this internal handler. It filters messages and
	 * passes some on to the caller's handler field.
	 */
	SaferHandler messageHandler;

	/**
	 * The tile drawn as watermarkView's repeating background. It survives setupOverlayViews calls,
	 * so a new activity reuses it.
	 */
	private Bitmap watermarkBitmap;

	private ImageView watermarkView;

	/**
	 * 싱글톤 SAFER 객체를 생성한다. 보안 이미지를 준비하고 오버레이 뷰를 설정하며, 지원되지 않는 기기일 경우
	 * NOT_SUPPORT_MODEL 메세지를 보낸다.
	 */
	private SAFER(Activity activity, Handler handler, boolean restoreFlags) {
		this.activity = null;
		this.handler = null;
		wifiDetector = null;
		usbDetector = null;
		hdmiDetector = null;
		wifiDirectMonitor = null;
		windowGuard = null;
		captureAppDetector = null;
		bluetoothDetector = null;
		secureFlags = null;
		versionUrl = null;
		appBlacklistUrl = null;
		ssidWhitelistUrl = null;
		/* 기본값은 서비스 준비 상태가 아니며, 활성화 도 아니다. */
		ready = false;
		active = false;
		supported = true;
		serverVersion = null;
		wifiWhiteList = null;
		appBlackList = null;
		assetAppBlacklist = null;
		versionCheckResult = -1;
		ssidCheckResult = -1;
		appBlacklistResult = -1;
		this.restoreFlags = false;
		landscapeImage = null;
		portraitImage = null;

		// Created before any detector starts, so every detector and thread posts to the same
		// handler for this instance's lifetime.
		this.messageHandler = new SaferHandler(this);
		watermarkBitmap = null;
		watermarkView = null;

		// The activity serves both as the host for the overlay views and as the Context for
		// assets, preferences and files.
		this.activity = activity;
		this.context = activity; // set activity as context

		this.handler = handler;

		this.restoreFlags = restoreFlags;

		// Starts empty. Flags arrive only through addSecureFlag, setSecureFlag or
		// restoreSecureFlags.
		this.secureFlags = EnumSet.noneOf(SECURE_FLAGS.class);

		// 비트맵 준비
		InputStream landscape;
		InputStream portrait;
		AssetManager assetManager = this.context.getResources().getAssets();

		landscape = null;
		portrait = null;

		// Both streams are opened before either is decoded. A missing portrait asset therefore
		// also leaves the landscape image to the black fallback below.
		try {
			landscape = assetManager.open("secure_landscape.png");
			portrait = assetManager.open("secure_portrait.png");
			landscapeImage = BitmapFactory.decodeStream(landscape);
			portraitImage = BitmapFactory.decodeStream(portrait);
		} catch (IOException ex) {
			if (landscapeImage == null) {
				// A 1x1 black bitmap, stretched by FIT_XY, still fills the whole overlay in black.
				landscapeImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				Canvas rootImageCanvas = new Canvas(landscapeImage);
				rootImageCanvas.drawColor(Color.BLACK);
				rootImageCanvas.save();
			}

			if (portraitImage == null) {
				portraitImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				Canvas rootImageCanvas = new Canvas(portraitImage);
				rootImageCanvas.drawColor(Color.BLACK);
				rootImageCanvas.save();
			}

			CaptureAppDetector.log(this.context.getPackageName(), ":SAFER:SAFER (There is no \"secure image file\" file in Asset) " + ex.getMessage());
		} finally {
			// 열린 이미지 파일을 닫는다. 세로 이미지는 가로 이미지가 열린 경우에만 열린다.
			if (landscape != null) {
				try {
					landscape.close();
					if (portrait != null) portrait.close();
				} catch (IOException ex) {
					CaptureAppDetector.log(this.context.getPackageName(), ":SAFER:SAFER (InputStream close failed) " + ex.getMessage());
				}
			}
		}

		// set-up overlay images and views according to context
		setupOverlayViews();

		// SDK가 지원되지 않는 문제 처리
		this.ready = false;
		this.active = false;
		// An unsupported SDK marks the instance unsupported, which keeps getInstance from
		// initializing and keeps the overlay up. The caller is told through NOT_SUPPORT_MODEL on
		// its own handler.
		if(DeviceModelChecks.isUnsupportedSdk())
		{
			this.supported = false;
			CaptureAppDetector.postMessage(this.handler, NOT_SUPPORT_MODEL, null);
		}
		else
		{
			this.supported = true;
		}

		// The overlay starts out covering the screen. It is hidden only after SaferHandler handles
		// INIT_DONE_MESSAGE, or when a later getInstance finds the instance available.
		this.overlayView.setVisibility(View.VISIBLE);
	}

	/**
	 *  SAFER의 싱글톤 객체를 생성시킵니다.
	 * @param activity 액티비티 객체
	 * @return SAFER 객체
	 */
	public static SAFER getInstance(Activity activity, Handler handler, boolean restoreFlags) {
		Log.i("MCS-A", "Start instance creation...");
		getVersion();

		// 인스턴스가 생성되지 않았을때
		if (instance == null) {
			// 쓰레드 독립성 보장을 위한 스레드 세이프 코드
			synchronized (SAFER.class) {
				// Checked again inside the lock, so two threads that both pass the outer check
				// still create only one instance.
				if (instance == null) {
					instance = new SAFER(activity, handler, restoreFlags);
					// The steps from here to the end of the block match initialize. They run once,
					// only for a newly built, supported instance.
					if (instance.supported)
					{
						Log.i("MCS-A", "Start instance initialization...");

						instance.serverVersion = "";

						instance.wifiWhiteList = new ArrayList<String>();

						instance.appBlackList = new ArrayList<String>();

						instance.assetAppBlacklist = new ArrayList<String>();

						instance.versionCheckResult = -1;

						instance.ssidCheckResult = -1;

						instance.appBlacklistResult = -1;

						try {
							AssetManager assetMngr = instance.context.getResources().getAssets();
							InputStream ais = assetMngr.open("config.json");
							// The buffer is sized from available() and filled by a single read,
							// then turned into a String for JSONObject.
							int size = ais.available();

							byte[] buf = new byte[size];
							ais.read(buf);
							ais.close();

							String jsonstr = new String(buf);
							JSONObject obj = new JSONObject(jsonstr);

							// getString throws JSONException when a key is missing. That ends this
							// block, so later URLs stay null and the built-in blacklist is not
							// loaded.
							instance.versionUrl = obj.getString("url_version_check");

							instance.appBlacklistUrl = obj.getString("url_app_blacklist");

							instance.ssidWhitelistUrl = obj.getString("url_ssid_whitelist");

							JSONArray array = obj.getJSONArray("determined_app_blacklist");
							int arraySize = array.length();

							for (int i = 0; i < arraySize; i++) {
								instance.assetAppBlacklist.add(array.getString(i));
							}

						} catch (IOException e) {
							CaptureAppDetector.log(instance.context.getPackageName(), "SAFER:init IOException: " + e.getMessage());
						} catch (JSONException e) {
							CaptureAppDetector.log(instance.context.getPackageName(), "SAFER:init JSONException: " + e.getMessage());
						}

						// configuration waiter thread
						Thread initWaiter = new InitWaiter(instance);

						// All four threads are always created, but they start only on the guarded,
						// non-rooted, non-emulator path below.
						Thread versionFetcher = new VersionFetcher(instance);

						Thread ssidFetcher = new SsidFetcher(instance);

						Thread blacklistFetcher = new AppBlacklistFetcher(instance);

						// 정상 기기일 경우에만 설정 스레드를 실행한다.
						if (instance.startWindowGuard() != true) {
							// Without a running window guard, active stays false and no config is
							// fetched. The instance therefore never becomes available.
							CaptureAppDetector.postMessage(instance.handler, SAFER.SCREENSHOT_NOT_PROTECTED, null);
						} else {
							// active is set before the device checks. A rooted or emulated device
							// still ends up active but never ready.
							instance.active = true;

							// checks root and emulator
							boolean rootedOrEmulator = true;

							// rooted check
							if (RootDetector.isRooted()) {
								// rootedOrEmulator keeps its initial true value here, so a rooted
								// device also skips the fetch threads.
								CaptureAppDetector.postMessage(instance.handler, SAFER.ROOTING_LEAK_APPEARED, null);
							} else {
								// emulator check

								rootedOrEmulator = (Build.MANUFACTURER.equalsIgnoreCase("unknown") || Build.MODEL.equalsIgnoreCase("sdk"));
								// The emulator test above looks only at two Build fields,
								// manufacturer "unknown" or model "sdk", compared without case.
								if (rootedOrEmulator) {
									CaptureAppDetector.postMessage(instance.handler, SAFER.EMULATOR_LEAK_APPEARED, null);
								}
							}

							// On rooted or emulated devices nothing is fetched. InitWaiter never
							// posts INIT_DONE_MESSAGE, so ready stays false.
							if (!rootedOrEmulator) {
								versionFetcher.start();

								ssidFetcher.start();

								blacklistFetcher.start();

								// InitWaiter only polls the result fields, so it works whether it
								// starts before or after the fetchers.
								initWaiter.start();
							}

						}

						// This log line is reached whether or not the threads were started.
						Log.i("MCS-A", "Instance initialization ended.");
					}
				}
			}
		} else {
			// 인스턴스가 생성되어있을때
			if (!activity.equals(instance.activity)) {
				// A different activity gets its own overlay and watermark views, added to its
				// content by setupOverlayViews.
				instance.activity = activity;
				instance.context = activity;
				instance.setupOverlayViews();
			}

			if (!handler.equals(instance.handler)) {
				instance.handler = handler;
			}

			instance.restoreFlags = restoreFlags;

			// Reuse clears the flag set but does not stop running detectors here. The next
			// setSecureFlag call stops those whose flags are absent.
			instance.secureFlags = EnumSet.noneOf(SECURE_FLAGS.class);

			// An unsupported instance skips the guard and availability checks, and its overlay is
			// forced visible.
			if (instance.supported)
			{
				// A failed guard start drops active and shows the overlay, so flag calls return
				// SAFER_UNAVAILABLE.
				if (instance.startWindowGuard() != true) {
					instance.active = false;
					instance.overlayView.setVisibility(View.VISIBLE);
					CaptureAppDetector.postMessage(instance.handler, SAFER.SCREENSHOT_NOT_PROTECTED, null);
				} else {
					instance.active = true;
				}

				// This is true only if an earlier INIT_DONE_MESSAGE already set ready. The caller
				// then gets SAFER_AVAILABLE at once, without waiting for a new fetch.
				if (instance.isAvailable()) {
					instance.overlayView.setVisibility(View.INVISIBLE);
					CaptureAppDetector.postMessage(instance.handler, SAFER.SAFER_AVAILABLE, null);
				}
			} else {
				// An unsupported instance keeps the screen covered on every getInstance call.
				instance.overlayView.setVisibility(View.VISIBLE);
			}

		}

		Log.i("MCS-A", "Instance creation ended.");
		return instance;
	}

	/**
	 * Applies a new activity, handler and restore setting to this instance, using the same steps
	 * as getInstance's reuse path.
	 */
	private void updateInstance(Activity activity, android.os.Handler handler, boolean restoreFlags) {
		// 액티비티가 바뀐 경우 오버레이 뷰를 다시 설정한다.
		if (!activity.equals(this.activity)) {
			this.activity = activity;
			this.context = activity;
			this.setupOverlayViews();
		}
		// 핸들러 최신화
		if (!handler.equals(this.handler)) {
			this.handler = handler;
		}
		this.restoreFlags = restoreFlags;

		this.secureFlags = EnumSet.noneOf(SECURE_FLAGS.class);

		if (this.supported)
		{
			if (startWindowGuard() != true) {
				this.active = false;
				this.overlayView.setVisibility(View.VISIBLE);
				CaptureAppDetector.postMessage(this.handler, SAFER.SCREENSHOT_NOT_PROTECTED, null);
			} else {
				this.active = true;
			}

			if (isAvailable()) {
				this.overlayView.setVisibility(View.INVISIBLE);
				CaptureAppDetector.postMessage(this.handler, SAFER.SAFER_AVAILABLE, null);
			}
		} else {
			this.overlayView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 서비스를 초기화한다. 설정 파일을 읽고, 윈도우 가드를 시작한 뒤 루팅/에뮬레이터 기기가 아니면 설정 스레드를 실행한다.
	 */
	private void initialize() {
		// An unsupported instance keeps the null lists and URLs set by the constructor.
		if (!this.supported)
			return;

		Log.i("MCS-A", "Start instance initialization...");

		this.serverVersion = "";

		this.wifiWhiteList = new ArrayList<String>();

		this.appBlackList = new ArrayList<String>();

		this.assetAppBlacklist = new ArrayList<String>();

		this.versionCheckResult = -1;

		this.ssidCheckResult = -1;

		this.appBlacklistResult = -1;

		try {
			AssetManager assetMngr = this.context.getResources().getAssets();
			InputStream ais = assetMngr.open("config.json");
			int size = ais.available();

			byte[] buf = new byte[size];
			ais.read(buf);
			ais.close();

			String jsonstr = new String(buf);
			JSONObject obj = new JSONObject(jsonstr);

			this.versionUrl = obj.getString("url_version_check");

			this.appBlacklistUrl = obj.getString("url_app_blacklist");

			this.ssidWhitelistUrl = obj.getString("url_ssid_whitelist");

			JSONArray array = obj.getJSONArray("determined_app_blacklist");
			int arraySize = array.length();

			for (int i = 0; i < arraySize; i++) {
				this.assetAppBlacklist.add(array.getString(i));
			}

		} catch (IOException e) {
			CaptureAppDetector.log(this.context.getPackageName(), "SAFER:init IOException: " + e.getMessage());
		} catch (JSONException e) {
			CaptureAppDetector.log(this.context.getPackageName(), "SAFER:init JSONException: " + e.getMessage());
		}

		// The same sequence as in getInstance: the threads are built every time, but started only
		// after the guard starts and the root and emulator checks pass.
		Thread initWaiter = new InitWaiter(this);

		Thread versionFetcher = new VersionFetcher(this);

		Thread ssidFetcher = new SsidFetcher(this);

		Thread blacklistFetcher = new AppBlacklistFetcher(this);

		// 정상 기기일 경우에만 설정 스레드를 실행한다.
		if (startWindowGuard() != true) {
			CaptureAppDetector.postMessage(this.handler, SAFER.SCREENSHOT_NOT_PROTECTED, null);
		} else {
			this.active = true;

			// checks root and emulator
			boolean rootedOrEmulator = true;

			// rooted check
			if (RootDetector.isRooted()) {
				CaptureAppDetector.postMessage(this.handler, SAFER.ROOTING_LEAK_APPEARED, null);
			} else {
				// emulator check
				rootedOrEmulator = (Build.MANUFACTURER.equalsIgnoreCase("unknown") || Build.MODEL.equalsIgnoreCase("sdk"));
				if (rootedOrEmulator) {
					CaptureAppDetector.postMessage(this.handler, SAFER.EMULATOR_LEAK_APPEARED, null);
				}
			}

			if (!rootedOrEmulator) {
				versionFetcher.start();

				ssidFetcher.start();

				blacklistFetcher.start();

				initWaiter.start();
			}

		}

		Log.i("MCS-A", "Instance initialization ended.");
	}

	/*
	 * 어플리케이션 이벤트 입력 시, 액티비티 이벤트 발생 시 호출을 받아 얼럿을 출력하거나, 화면을 감춘다. 어플리케이션이 화면에서 사라지는 경우
	 * (APP_PAUSE), 활성화가 되어있던 통신 기능의 상태를 기억한다. 어플리케이션이 다시 화면에 등장할경우(APP_RESUME), 활성화가 되어있던 통신 기능 중
	 * OS 내부에서 시스템에 의하여 중단이 된적이 있을수 있으므로 이 부분들의 기능을 재개한다.
	 * @param event
	 */
	public void setEvent(APPLICATION_EVENT event) {
		// Lifecycle events are ignored until INIT_DONE_MESSAGE has set ready, so nothing is saved
		// or restored during initialization.
		if (!this.ready) return;

		if (APPLICATION_EVENT.APP_RESUME == event) {
			// active follows the guard result. restoreSecureFlags then runs only if that result
			// made the instance available.
			this.active = startWindowGuard();
			restoreSecureFlags();
			// On models that DeviceModelChecks singles out, resuming also shows the overlay, and a
			// blink follows about 500 ms later.
			if (DeviceModelChecks.isBluetoothBugModel()) {
				showOverlay();
			}
		} else if (APPLICATION_EVENT.APP_PAUSE == event) {
			// Running state is read from the detectors, not from secureFlags. A flag whose
			// detector has stopped is therefore saved as off.
			if (this.restoreFlags) {
				SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME_PREFIX + this.context.getPackageName(), 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(WIFI_START_KEY, this.wifiDetector != null && this.wifiDetector.isRunning());
				editor.putBoolean(BLUETOOTH_START_KEY, this.bluetoothDetector != null && this.bluetoothDetector.isRegistered());
				editor.putBoolean(HDMI_START_KEY, this.hdmiDetector != null && this.hdmiDetector.isRegistered());
				editor.putBoolean(CAPTUREAPP_START_KEY, this.captureAppDetector != null && this.captureAppDetector.isRunning());
				editor.putBoolean(USB_START_KEY, this.usbDetector != null && this.usbDetector.isRunning());
				// commit writes synchronously, so the values are stored before the detectors are
				// stopped below.
				editor.commit();
			}

			// Capture-app detection is not stopped on pause, so it keeps running and keeps its
			// flag.
			stopWifiDetection();
			stopUsbDetection();
			stopHdmiDetection();
			stopBluetoothDetection();
			// The stopped detectors' flags leave the set; on resume restoreSecureFlags adds back
			// those it starts again, and otherwise adding a flag starts its detector.
			this.secureFlags.removeAll(EnumSet.of(SECURE_FLAGS.SAFER_WIFI, SECURE_FLAGS.SAFER_USB, SECURE_FLAGS.SAFER_HDMI, SECURE_FLAGS.SAFER_BLUETOOTH));

			// Stopping the guard and clearing active makes every flag call return
			// SAFER_UNAVAILABLE until the next resume.
			if (this.windowGuard != null && windowGuard.isRunning()) this.windowGuard.stop();

			this.active = false;
		}
	}

	/**
	 * 보안 플래그를 추가한다.
	 * @param secureFlag 새로 추가할 보안 플래그
	 * @return SUCCESS 성공, FAIL 실패
	 */
	public RETURN_CODES addSecureFlag(SECURE_FLAGS secureFlag) {
		// When the instance is unavailable, the overlay is forced visible, so a rejected call also
		// covers the screen.
		if (!this.isAvailable()) {
			this.overlayView.setVisibility(View.VISIBLE);
			return RETURN_CODES.SAFER_UNAVAILABLE;
		}

		// Adding a flag that is already present returns SUCCESS without touching any detector.
		if (!this.secureFlags.contains(secureFlag)) {
			this.secureFlags.add(secureFlag);
			// setSecureFlag rechecks every flag, not only the new one. FAIL can come from any
			// present flag, and a flag whose detector failed is dropped from the set.
			if (!setSecureFlag(this.secureFlags).contains(RETURN_CODES.SUCCESS)) {
				return RETURN_CODES.FAIL;
			}
		}

		return RETURN_CODES.SUCCESS;
	}

	/**
	 * 보안 플래그를 제거한다.
	 * @param secureFlag 제외할 보안 플래그
	 * @return SUCCESS 성공, FAIL 실패
	 */
	public RETURN_CODES removeSecureFlag(SECURE_FLAGS secureFlag) {
		if (!this.isAvailable()) {
			this.overlayView.setVisibility(View.VISIBLE);
			return RETURN_CODES.SAFER_UNAVAILABLE;
		}

		// Removing an absent flag returns SUCCESS and changes nothing.
		if (this.secureFlags.contains(secureFlag)) {
			this.secureFlags.remove(secureFlag);
			// The removed flag's detector is stopped, but FAIL can still result if another present
			// flag's detector fails to start.
			if (!setSecureFlag(this.secureFlags).contains(RETURN_CODES.SUCCESS)) {
				return RETURN_CODES.FAIL;
			}
		}

		return RETURN_CODES.SUCCESS;
	}

	/**
	 * 보안 플래그 셋을 설정합니다.
	 * @param secureFlags 보안 플래그 EnumSet
	 * @return RETURN_CODES 설정 결과 코드
	 */
	public EnumSet<RETURN_CODES> setSecureFlag(EnumSet<SECURE_FLAGS> secureFlags) {
		EnumSet<RETURN_CODES> retVal = EnumSet.noneOf(RETURN_CODES.class);

		if (!this.isAvailable()) {
			this.overlayView.setVisibility(View.VISIBLE);
			retVal.add(RETURN_CODES.FAIL);
			retVal.add(RETURN_CODES.SAFER_UNAVAILABLE);
			return retVal;
		}

		if (secureFlags == null) {
			retVal.add(RETURN_CODES.FAIL);
			retVal.add(RETURN_CODES.SECURE_FLAGS_NULL);
			return retVal;
		}

		// The given set becomes the live set. Passing the object returned by getSecureFlags
		// therefore works on the same object.
		this.secureFlags = secureFlags;

		// Each block starts its detector when the flag is present, dropping the flag and adding an
		// error if the start fails, or stops the detector when the flag is absent. For example,
		// {WIFI, USB} with a failing USB start returns {USB_START_ERROR, FAIL} and leaves {WIFI}
		// as the set.
		if (this.secureFlags.contains(SECURE_FLAGS.SAFER_WIFI)) {
			if (!startWifiDetection()) {
				retVal.add(RETURN_CODES.WIFI_START_ERROR);
				this.secureFlags.remove(SECURE_FLAGS.SAFER_WIFI);
			}
		} else {
			stopWifiDetection();
		}

		if (this.secureFlags.contains(SECURE_FLAGS.SAFER_USB)) {
			if (!startUsbDetection()) {
				retVal.add(RETURN_CODES.USB_START_ERROR);
				this.secureFlags.remove(SECURE_FLAGS.SAFER_USB);
			}
		} else {
			stopUsbDetection();
		}

		if (this.secureFlags.contains(SECURE_FLAGS.SAFER_HDMI)) {
			if (!startHdmiDetection()) {
				retVal.add(RETURN_CODES.HDMI_START_ERROR);
				this.secureFlags.remove(SECURE_FLAGS.SAFER_HDMI);
			}
		} else {
			stopHdmiDetection();
		}

		if (this.secureFlags.contains(SECURE_FLAGS.SAFER_SCREENCAPTURE_APP)) {
			if (!startCaptureAppDetection()) {
				retVal.add(RETURN_CODES.SCREENCAPTURE_APP_START_ERROR);
				this.secureFlags.remove(SECURE_FLAGS.SAFER_SCREENCAPTURE_APP);
			}
		} else {
			if (this.captureAppDetector != null && this.captureAppDetector.isRunning()) {
				this.captureAppDetector.stop();
			}
		}

		if (this.secureFlags.contains(SECURE_FLAGS.SAFER_BLUETOOTH)) {
			if (!startBluetoothDetection()) {
				retVal.add(RETURN_CODES.BLUETOOTH_START_ERROR);
				this.secureFlags.remove(SECURE_FLAGS.SAFER_BLUETOOTH);
			}
		} else {
			stopBluetoothDetection();
		}

		// Runs after every start and stop so the overlay reflects the new detector state at once.
		updateOverlayVisibility();

		// SUCCESS is added only when no error was recorded. Otherwise FAIL joins the error codes.
		if (retVal.isEmpty())
			retVal.add(RETURN_CODES.SUCCESS);
		else
			retVal.add(RETURN_CODES.FAIL);

		return retVal;
	}

	/**
	 * 보안 플래그를 반환합니다.
	 * @return SECURE_FLAGS EnumSet
	 */
	public EnumSet<SECURE_FLAGS> getSecureFlags() {
		// Returns the live set itself. Changing it does not start or stop detectors until the next
		// setSecureFlag call.
		return this.secureFlags;
	}

	/**
	 * Wi-Fi 탐지를 시작합니다.
	 * @return 탐지 시작 성공 결과
	 */
	private boolean startWifiDetection() {

		// Each detector start helper first requires availability plus a context and a caller
		// handler, and returns false otherwise.
		if (!this.isAvailable() || !this.hasContextAndHandler()) {
			return false;
		}
		// The detector object is created on the first start and reused by later starts.
		if (wifiDetector == null) {
			wifiDetector = new WifiDetector(wifiWhiteList);
		}

		// A detector that is already running counts as success without a second start.
		if (wifiDetector != null && !wifiDetector.isRunning()) {
			return wifiDetector.start(context, messageHandler);
		}
		return true;
	}

	/**
	 * Does nothing when the detector was never created or is not running.
	 */
	private void stopWifiDetection() {
		if (wifiDetector == null) {
			return;
		}

		if (wifiDetector.isRunning()) {
			wifiDetector.stop();
		}
	}

	/**
	 * USB 탐지를 시작합니다.
	 * @return 탐지 시작 성공 결과 
	 */
	private boolean startUsbDetection() {

		if (!this.isAvailable() || !this.hasContextAndHandler()) {
			return false;
		}
		// Uses the same create-once, start-if-not-running steps as Wi-Fi detection.
		if (usbDetector == null) {
			usbDetector = new UsbDetector();
		}

		if (usbDetector != null && !usbDetector.isRunning()) {
			return usbDetector.start(context, messageHandler);
		}
		return true;
	}

	private void stopUsbDetection() {
		if (usbDetector == null) {
			return;
		}

		if (usbDetector.isRunning()) {
			usbDetector.stop();
		}
	}

	/**
	 * HDMI 탐지를 시작합니다.
	 * @return 탐지 시작 성공 결과
	 */
	private boolean startHdmiDetection() {

		if (!this.isAvailable() || !this.hasContextAndHandler()) {
			return false;

		}

		boolean success;

		if (hdmiDetector == null) {
			hdmiDetector = new HdmiMonitor();
		}

		success = true;

		// 지원되지 않는 클래스 버전이면 모니터 없이 진행한다.
		if (wifiDirectMonitor == null) {
			// If WifiDirectMonitor cannot load on this runtime, success becomes false and HDMI
			// detection goes on without the monitor.
			try {
				wifiDirectMonitor = new WifiDirectMonitor();
			} catch (UnsupportedClassVersionError ucve) {
				success = false;
				ucve.printStackTrace();
			}
		}

		if (hdmiDetector == null || (success && wifiDirectMonitor == null)) {
			hdmiDetector = null;
			wifiDirectMonitor = null;
			return false;
		}
		// success is reassigned here, so a failed monitor load does not by itself make the start
		// fail.
		if (!hdmiDetector.isRegistered()) {
			success = hdmiDetector.register(context, messageHandler);
		} else {
			success = true;
		}

		// When the monitor starts, the return value is true only if both it and the HDMI detector
		// started.
		if (wifiDirectMonitor != null && !wifiDirectMonitor.isRegistered()) {
			// For example, if HDMI registers (true) but the monitor start returns false, the
			// result is false. setSecureFlag then drops SAFER_HDMI while the HDMI receiver stays
			// registered until stopHdmiDetection runs.
			success = wifiDirectMonitor.start(context, messageHandler) && success;
		}

		return success;
	}

	/**
	 * Stops the HDMI receiver and the Wi-Fi Direct monitor together, each only if it is
	 * registered.
	 */
	private void stopHdmiDetection() {
		if (hdmiDetector != null && hdmiDetector.isRegistered()) {
			hdmiDetector.unregister();
		}

		if (this.wifiDirectMonitor != null && this.wifiDirectMonitor.isRegistered()) {
			this.wifiDirectMonitor.stop();
		}
	}

	/**
	 * Screen Capture App 탐지를 시작합니다.
	 * @return 탐지 시작 성공 결과
	 */
	private boolean startCaptureAppDetection() {

		if (!this.isAvailable() || !this.hasContextAndHandler()) {
			return false;
		}
		boolean success = false;

		if (this.captureAppDetector == null) {
			this.captureAppDetector = new CaptureAppDetector(this.context);
		}

		// Unlike the other detector starts, this calls start even when the detector is already
		// running, and the detector's own start decides the result.
		if (this.captureAppDetector != null) {
			success = this.captureAppDetector.start(this.context, this.messageHandler);
		}

		return success;
	}

	private void stopCaptureAppDetection() {
		if (this.captureAppDetector == null) {
			return;
		}

		if (this.captureAppDetector.isRunning()) {
			this.captureAppDetector.stop();
		}
	}

	/**
	 * 화면 캡쳐를 방지하는 WindowGuard를 시작합니다.
	 * @return 시작 성공 여부
	 */
	private boolean startWindowGuard() {

		// Needs no availability check, since its success is what makes the instance active. It
		// attaches to the current activity's window.
		if (!this.hasContextAndHandler()) {
			return false;
		}

		boolean success = false;

		if (this.windowGuard == null) {
			this.windowGuard = new WindowGuard();
		}
		// A guard that is already running reports success, even if it was started on an earlier
		// activity's window.
		if (this.windowGuard != null && !windowGuard.isRunning()) {
			success = windowGuard.start(this.context, this.messageHandler, this.activity.getWindow());
		} else if (this.windowGuard != null) {
			success = true;
		}

		return success;
	}

	private void stopWindowGuard() {
		if (this.windowGuard == null) {
			return;
		}

		if (this.windowGuard.isRunning()) {
			this.windowGuard.stop();
		}
	}

	/**
	 * 블루투스 탐지를 시작합니다.
	 * @return 탐지 시작 성공 결과
	 */
	private boolean startBluetoothDetection() {

		if (!this.isAvailable() || !this.hasContextAndHandler()) {
			return false;
		}
		if (this.bluetoothDetector == null) {
			this.bluetoothDetector = new BluetoothMonitor();
		}
		if (bluetoothDetector != null && !bluetoothDetector.isRegistered()) {
			return bluetoothDetector.register(context, messageHandler);
		}
		return true;
	}

	private void stopBluetoothDetection() {
		if (this.bluetoothDetector == null) {
			return;
		}

		if (this.bluetoothDetector.isRegistered()) {
			this.bluetoothDetector.unregister();
		}
	}

	/**
	 * 유출을 감지한 감지기가 있는지 여부를 판단한다.
	 * @return 유출 감지 여부
	 */
	private boolean hasActiveDetector() {
		// Bluetooth is not consulted, so a Bluetooth leak alone never raises the overlay. The
		// Wi-Fi Direct monitor counts when isBlacklistConnected is true.
		return ((this.wifiDetector != null && this.wifiDetector.isLeaking()) || (this.usbDetector != null && this.usbDetector.isLeaking()) || (this.hdmiDetector != null && this.hdmiDetector.isHdmiConnected()) || (this.wifiDirectMonitor != null && this.wifiDirectMonitor.isBlacklistConnected()) || (this.captureAppDetector != null && this.captureAppDetector.isLeaking()));
	}

	/**
	 * Checks the caller's handler field, not messageHandler, which the constructor always creates.
	 */
	private boolean hasContextAndHandler() {
		return (context != null && handler != null);
	}


	/**
	 * Shows the overlay while any consulted detector reports a leak and hides it otherwise. When
	 * the instance is unavailable, visibility is left as it is.
	 */
	private void updateOverlayVisibility() {
		if (!isAvailable()) return;

		if (hasActiveDetector()) {
			this.overlayView.setVisibility(View.VISIBLE);
		} else {
			this.overlayView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs the same root and emulator tests as initialization. It posts the matching code to the
	 * caller and returns false on the first one that matches.
	 */
	private boolean checkDeviceSupport() {
		if (RootDetector.isRooted()) {
			CaptureAppDetector.postMessage(this.handler, SAFER.ROOTING_LEAK_APPEARED, null);
			return false;
		}

		if (Build.MANUFACTURER.equalsIgnoreCase("unknown") || Build.MODEL.equalsIgnoreCase("sdk")) {
			CaptureAppDetector.postMessage(this.handler, SAFER.EMULATOR_LEAK_APPEARED, null);
			return false;
		}

		return true;
	}

	/**
	 * Compares the library version with serverVersion and returns true whatever the outcome.
	 */
	private boolean checkVersion() {		
		if (!getVersion().equals(this.serverVersion)) {
			// 버전이 달라도 별도로 처리하지 않는다.
		}
		return true;
	}

	public static String getVersion() {
		return "1.0.06.alpha(build 3984)";
	}

	/**
	 * SAFER 사용 가능 여부
	 * @return 사용 가능한 상태
	 */
	private boolean isAvailable() {
		return (this.ready && this.active);
	}
	
	/**
	 * Merges server entries into assetAppBlacklist without duplicates when the blacklist fetch
	 * succeeded. For example, asset [a, b] and server [b, c] become [a, b, c], stored as
	 * {"app_blacklist":["a","b","c"]}.
	 */
	void saveAppBlacklist() {
		if (this.appBlacklistResult == 1) {
			// 서버에서 받은 블랙리스트를 저장할 목록에 추가한다.
			for (String app : this.appBlackList) {
				if (this.assetAppBlacklist.contains(app) == false) {
					this.assetAppBlacklist.add(app);
				} 
			}
		}

		String[] files = this.context.fileList();
		boolean blacklistExist = false;
		for (int i = 0; i < files.length; i++) {
			if (files[i].equals(BLACKLIST_FILE_NAME)) {
				blacklistExist = true;
				break;
			}
		}

		// An existing file is kept when the fetch failed, so the last stored list stays in place.
		// A missing file is written from the asset list alone.
		if (blacklistExist == false || this.appBlacklistResult == 1) {
			// 내부 저장소 경로를 얻어 경로 조회 시 파일이 없으면 경로에 대한 디렉토리를 생성해준다.
			String path = this.context.getFilesDir().getAbsolutePath();
			File localFilePath = new File(path);

			if (!localFilePath.exists()) {	// 경로가 없을 경우
				localFilePath.mkdirs();		// 경로를 만든다.
			}

			File targetFile = new File(path + "/" + BLACKLIST_FILE_NAME);

			FileOutputStream fos = null;
			try {
				// FileOutputStream truncates the file, so each write replaces the whole stored
				// list.
				fos = new FileOutputStream(targetFile);
				fos.write((("{\"" + BLACKLIST_JSON_KEY + "\":") + (new JSONArray(this.assetAppBlacklist).toString()) + ("}")).getBytes());
			} catch (FileNotFoundException ex) {
				CaptureAppDetector.log(this.context.getPackageName(), ":SAFER:storeAppBlacklistToInternalStorage FileNotFoundException: " + ex.getMessage());
			} catch (IOException ex) {
				CaptureAppDetector.log(this.context.getPackageName(), ":SAFER:storeAppBlacklistToInternalStorage IOException: " + ex.getMessage());
			} catch (NullPointerException ex) {
				CaptureAppDetector.log(this.context.getPackageName(), ":SAFER:storeAppBlacklistToInternalStorage NullPointerException: " + ex.getMessage());
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
						CaptureAppDetector.log(this.context.getPackageName(), ":SAFER:storeAppBlacklistToInternalStorage IOException(FileOutput close): " + ex.getMessage());
					}
				}
			}
		}
	}

	/**
	 * 설정 URL에서 XML을 가져와 서버 버전, SSID 화이트리스트, 앱 블랙리스트를 갱신합니다.
	 * @return 성공 시 1, 실패 시 0
	 */
	final int fetchConfig(String configUrl) {
		// Stays 0 when a caught exception occurs. Reaching END_DOCUMENT sets it to 1, even if no
		// matching element appeared.
		int result = 0;

		InputStream in = null;
		XmlPullParser parser = null;

		String curTag = null;
		String nextTag = null;

		try {
			URL url = new URL(configUrl);
			// Connect and read timeouts are 1000 ms each, so an unreachable server fails this
			// fetch quickly and InitWaiter can finish.
			URLConnection cn = url.openConnection();

			// ms
			cn.setConnectTimeout(1000);
			cn.setReadTimeout(1000);
			in = new BufferedInputStream(cn.getInputStream());

			boolean isVersion = false;
			boolean isSsid = false;
			boolean isBlackList = false;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			// A null encoding lets the parser detect the encoding from the stream.
			parser.setInput(in, null);
			int eventType = parser.getEventType(); // 이벤트타입을 알아옴
			while (eventType != XmlPullParser.END_DOCUMENT) // 이벤트타입이 문서의 끝이 아니라면
			{

				switch (eventType) {
					case XmlPullParser.START_TAG:
						nextTag = parser.getName();
						// Each flag stays true between its element's start and end tags. It marks
						// which list the TEXT events in between belong to.
						if (nextTag.compareTo("version") == 0) {
							isVersion = true;
						}
						if (nextTag.compareTo("ssid") == 0) {
							isSsid = true;
						}
						if (nextTag.compareTo("packageName") == 0) {
							isBlackList = true;
						}
						break;
					case XmlPullParser.END_TAG:
						curTag = parser.getName();
						if (curTag.compareTo("version") == 0) {
							isVersion = false;
						}
						if (curTag.compareTo("ssid") == 0) {
							isSsid = false;
						}
						if (curTag.compareTo("packageName") == 0) {
							isBlackList = false;
						}
						break;
					case XmlPullParser.TEXT:
						// Text is kept only when configUrl matches that field's URL, so one parser
						// serves all three fetches. For example, a packageName element in the
						// version document is ignored.
						if (isVersion && configUrl.equals(this.versionUrl)) {
							this.serverVersion = parser.getText();
						}

						if (isSsid && configUrl.equals(this.ssidWhitelistUrl)) {
							// Entries are appended to the lists created during initialization.
							this.wifiWhiteList.add(parser.getText());
						}
						if (isBlackList && configUrl.equals(this.appBlacklistUrl)) {
							this.appBlackList.add(parser.getText());
						}
						break;
				}
				eventType = parser.next();
			}

			// Reached only after the whole document parses, so a parse error midway returns 0 but
			// keeps the entries already added.
			result = 1; // flag for success
		} catch (XmlPullParserException e) {
			CaptureAppDetector.log(this.context.getPackageName(), ":SAFER:startNetworkTask(" + configUrl + ") " + "XmlPullParserException: " + e.getMessage());
		} catch (SocketTimeoutException e) {
			CaptureAppDetector.log(this.context.getPackageName(), ":SAFER:startNetworkTask(" + configUrl + ") " + "SocketTimeoutException: " + e.getMessage());
		} catch (MalformedURLException e) {
			CaptureAppDetector.log(this.context.getPackageName(), ":SAFER:startNetworkTask(" + configUrl + ") " + "MalformedURLException: " + e.getMessage());
		} catch (IOException e) {
			CaptureAppDetector.log(this.context.getPackageName(), ":SAFER:startNetworkTask(" + configUrl + ") " + "IOException: " + e.getMessage());
		} finally {
			if (in != null) {
				try {

					in.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}
	
	/**
	 * A flag is added only when its detector starts again, so the set lists only running detectors.
	 */
	private void restoreSecureFlags() {
		// Requires availability and restoreFlags. Missing preference keys default to false, so
		// nothing starts on a first run.
		if (!this.isAvailable() || !this.restoreFlags) return;

		SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME_PREFIX + this.context.getPackageName(), 0);

		// The order is Wi-Fi, Bluetooth, HDMI, capture app, then USB. Each start helper may create
		// its detector on first use.
		if (settings.getBoolean(WIFI_START_KEY, false) && startWifiDetection()) {
			this.secureFlags.add(SECURE_FLAGS.SAFER_WIFI);
		}

		if (settings.getBoolean(BLUETOOTH_START_KEY, false) && startBluetoothDetection()) {
			this.secureFlags.add(SECURE_FLAGS.SAFER_BLUETOOTH);
		}

		if (settings.getBoolean(HDMI_START_KEY, false) && startHdmiDetection()) {
			this.secureFlags.add(SECURE_FLAGS.SAFER_HDMI);
		}

		if (settings.getBoolean(CAPTUREAPP_START_KEY, false) && startCaptureAppDetection()) {
			this.secureFlags.add(SECURE_FLAGS.SAFER_SCREENCAPTURE_APP);
		}

		if (settings.getBoolean(USB_START_KEY, false) && startUsbDetection()) {
			this.secureFlags.add(SECURE_FLAGS.SAFER_USB);
		}
	}
	
	private void showOverlay() {
		// 오버레이를 표시하고, 잠시 후 깜빡임 메세지를 보낸다.
		this.overlayView.setVisibility(View.VISIBLE);
		OverlayBlinker blinker = new OverlayBlinker(this);
		blinker.start();
	}
	
	/**
	 * Builds new views on each call and adds the watermark before the overlay, so the overlay is
	 * drawn above the watermark.
	 */
	private void setupOverlayViews() {

		this.overlayView = new ImageView(this.activity);
		this.watermarkView = new ImageView(this.activity);
		this.watermarkView.setScaleType(ImageView.ScaleType.FIT_XY);
		// An alpha of 0.1 keeps the tiled watermark faint over the app's content.
		this.watermarkView.setAlpha(0.1f);

		// 워터 마크 클릭 방지
		this.watermarkView.setClickable(false);
		this.watermarkView.setFocusable(false);

		// The first call creates a blank 1x1 watermark. Later activities reuse the existing
		// bitmap.
		if (this.watermarkBitmap == null) {
			// 빈 watermark 삽입으로 초기화
			initWatermark(null);
		} else {
			applyWatermarkBackground();
		}

		// Orientation is read only here, so a rotation does not change the image until this method
		// runs again.
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.overlayView.setImageBitmap(this.landscapeImage);
		} else {
			this.overlayView.setImageBitmap(this.portraitImage);
		}

		this.overlayView.setScaleType(ImageView.ScaleType.FIT_XY);

		LinearLayout.LayoutParams lp;

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.activity.addContentView(this.watermarkView, lp);

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.activity.addContentView(this.overlayView, lp);
	}

	/**
	 * Draws the text into a small bitmap that tiles as watermarkView's background, and null gives
	 * a blank 1x1 tile. At density 2.0, fontSize becomes (int)(12 * 2.0) = 24 px, the tile height
	 * is (int)(24 * 1.5) = 36, and the width is the measured text width plus 1.
	 */
	public void initWatermark(String text) {
		int fontSize = 12;

		float scale = this.context.getResources().getDisplayMetrics().density;
		fontSize *= scale;

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.rgb(110, 110, 110));

		textPaint.setTextSize(fontSize);
		textPaint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);

		if (text != null) {
			int width = (int) (textPaint.measureText(text) + 1); // round
			int height = (int) (fontSize * 1.5);
			this.watermarkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(this.watermarkBitmap);

			Rect outScale = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), outScale);

			// x is one sixth of the spare width and y one fifth of height plus text height, each
			// using integer division and then multiplied by density. For example, width 100, text
			// 90x20, height 36 and density 2 give x = (10/6 = 1) * 2 = 2 and y = (56/5 = 11) * 2 =
			// 22.
			canvas.drawText(text, ((this.watermarkBitmap.getWidth() - outScale.width()) / 6) * scale, ((this.watermarkBitmap.getHeight() + outScale.height()) / 5) * scale, textPaint);
		} else {
			this.watermarkBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		// Applies the new bitmap at once if a watermark view already exists.
		applyWatermarkBackground();
	}

	/**
	 * Does nothing unless both the bitmap and the view exist, which lets initWatermark run before
	 * any view is built.
	 */
	@SuppressWarnings("deprecation")
	private void applyWatermarkBackground() {
		if (this.watermarkBitmap == null || this.watermarkView == null) return;

		// Tiling in both directions repeats the small bitmap across the full-screen view.
		BitmapDrawable watermark = new BitmapDrawable(null, watermarkBitmap);
		watermark.setTileModeX(Shader.TileMode.REPEAT);
		watermark.setTileModeY(Shader.TileMode.REPEAT);

		try {
			this.watermarkView.setBackground(watermark);
		} catch (NoSuchMethodError e) {
			// setBackground가 없는 버전
			this.watermarkView.setBackgroundDrawable(watermark);
		}
	}
	
	/**
	 * Holds SAFER through a weak reference and drops a message once the instance is gone or the
	 * caller's handler or context is missing.
	 */
	static final class SaferHandler extends Handler {

		private WeakReference<SAFER> saferRef;

		SaferHandler(SAFER saferObj) {
			saferRef = new WeakReference<SAFER>(saferObj);
		}

		@Override
		public final void handleMessage(Message msg) {

			SAFER safer = saferRef.get();
			if (safer == null) {
				return;
			}

			if (!safer.hasContextAndHandler()) {
				return;
			}

			boolean doMessageNotice = false;

			// The detector codes listed here skip the inner branch and are forwarded unchanged.
			// Any other code is handled only if it is INIT_DONE_MESSAGE or BLINK_MESSAGE, and of
			// those only BLINK_MESSAGE is forwarded.
			if (msg.what != SAFER.SCREENCAPTUREAPP_LEAK_APPEARED && msg.what != SAFER.SCREENCAPTUREAPP_LEAK_DISAPPEARED
					&& msg.what != SAFER.BLUETOOTH_DEACTIVATED && msg.what != SAFER.BLUETOOTH_LEAK_APPEARED && msg.what != SAFER.BLUETOOTH_LEAK_DISAPPEARED && msg.what != SAFER.USB_LEAK_APPEARED && msg.what != SAFER.USB_LEAK_DISAPPEARED && msg.what != SAFER.SCREENSHOT_PROTECTED
					&& msg.what != SAFER.SCREENSHOT_NOT_PROTECTED && (msg.what != SAFER.WIFI_DEACTIVATED && msg.what != SAFER.WIFI_LEAK_DISAPPEARED) && msg.what != SAFER.WIFI_LEAK_APPEARED && msg.what != SAFER.HDMI_LEAK_APPEARED && msg.what != SAFER.HDMI_LEAK_DISAPPEARED) {
				if (msg.what == INIT_DONE_MESSAGE)// thread after , version compare
				{
					safer.checkVersion();

					// This is the only place ready becomes true. With active already set, the
					// instance becomes available and the saved flags can restart.
					safer.ready = true;
					safer.overlayView.setVisibility(View.INVISIBLE);
					CaptureAppDetector.postMessage(safer.handler, SAFER.SAFER_AVAILABLE, null);

					safer.restoreSecureFlags();
				} else if (msg.what == BLINK_MESSAGE) {
					// Two visibility changes in a row leave only the second: hidden without a
					// leak, shown with one. updateOverlayVisibility below then sets it again.
					if (!safer.hasActiveDetector()) {
						//show up then off
						safer.overlayView.setVisibility(View.VISIBLE);
						safer.overlayView.setVisibility(View.INVISIBLE);
					} else {
						safer.overlayView.setVisibility(View.INVISIBLE);
						safer.overlayView.setVisibility(View.VISIBLE);
					}
					doMessageNotice = true;
				}
			} else {
				doMessageNotice = true;		
			}

			// updates overlay visible, block or release client
			safer.updateOverlayVisibility();

			// A forwarded message keeps its what and obj. For example, USB_LEAK_APPEARED (1011)
			// reaches the caller's handler after the overlay update.
			if (doMessageNotice) {
				CaptureAppDetector.postMessage(safer.handler, msg.what, msg.obj);
			}
		}
	}

}
