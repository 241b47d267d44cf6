/*
 * Shows the login web page in a WebView and runs a small state machine for the close/back button
 * across the sub-pages a page opens through loadLoginPage. mType picks what back does: return to a
 * member page, go back to the login page, finish with a join result, or close. loginFinish returns
 * the launching intent with RESULT_OK and passes back the flag that asked for the login.
 */
package kr.ixvito.bigplayplus.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import jp.zenbevio.UnityActivity;
import jp.zenbevio.UnityCommon;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.web.CustomWebChromeClient;
import kr.ixvito.bigplayplus.web.CustomWebViewClient;
import kr.ixvito.bigplayplus.web.JsConnect;

public class LoginWebActivity extends BaseActivity {
	
	private WebView wv_login;
	private String mLoginUrl;
	private String mMoveUrl;

	private TextView tv_title;
	private Button btn_close;
	private String mType;
	/**
	 * Values of mType; "-1" means the plain login page, where back closes the screen.
	 */
	private static final String SEARCH = "1";
	private static final String JOIN = "2";
	private static final String END = "3";

	/**
	 * These launch flags come from the starting intent and shape the result and the Unity notice
	 * on close.
	 */
	private boolean mReceivedData;
	private boolean mUnityPlayState;
	private boolean mDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_web);
		init();
		initActivityFinishReceiver();
	}
	
	private void init() {
		mType = "-1";
		mMoveUrl = "";

		Intent intent = getIntent();
		mDownload = intent.getBooleanExtra("download", false);
		mReceivedData = intent.getBooleanExtra("received_data", false);
		mUnityPlayState = intent.getBooleanExtra("mUnityPlayState", false);

        btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (goBack()) {
					finish();
				}
			}
		});
		
		initWebView();
        
        // Without a connection the WebView is hidden and mLoginUrl is never built.
        if (!Util.getNetworkConnect(this)) {
        	wv_login.setVisibility(View.GONE);
        	findViewById(R.id.iv_no_wifi).setVisibility(View.VISIBLE);
        } else {
        	String saveIdYN = mPref.getString("saveIdYN");
            String saveIdValue = mPref.getString("saveIdValue");
            String autoLoginYN = mPref.getString("autoLoginYN");
            // Saved-ID and auto-login preferences are added only when non-empty. The saved ID is
            // URI-encoded because it is user text, and the device id is always added.
            mLoginUrl = Util.origin("https://www.vr-service.example/vr/native/login.php?vrAgent=AND");
            if (saveIdYN != null && !saveIdYN.equals(""))
            	mLoginUrl += "&saveIdYN=" + saveIdYN;
            if (saveIdValue != null && !saveIdValue.equals(""))
            	mLoginUrl += "&saveIdValue=" + Uri.encode(saveIdValue);
            if (autoLoginYN != null && !autoLoginYN.equals(""))
            	mLoginUrl += "&autoLoginYN=" + autoLoginYN;
            mLoginUrl += "&device_id=" + Util.getDeviceID(this);
            
            loadPage(mLoginUrl);
        }
	}
	
	private boolean goBack() {
		// Returns true only on the plain login page, where the caller may close. The other states
		// move within the web flow and return false.
		if (mType.equals(END)) {
			memberJoinComplete();
			return false;
		} else if (mType.equals(JOIN)) {
			loadPage(mMoveUrl);
			return false;
		} else if (mType.equals(SEARCH)) {
			loadPage(mLoginUrl);
			setTvTitle(getString(R.string.login));
			btn_close.setBackgroundResource(R.drawable.btn_top_close);
			// Back on the login page, so the next back press closes the screen.
			mType = "-1";
			return false;
		} else {
			unityCheck();
			return true;
		}
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initWebView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		wv_login = (WebView) findViewById(R.id.wv_login);
		WebSettings settings = wv_login.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		JsConnect jsConnect = new JsConnect(this);
		// JavaScript on the loaded pages can reach the JsConnect object under this name.
		wv_login.addJavascriptInterface(jsConnect, "JsConnect");
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setUserAgentString("Mozilla/5.0 (Linux; Android 6.0.1; SAMSUNG SM-G920S Build/MMB29K) "
				+ "AppleWebKit/537.36 (KHTML, like Gecko) SamsungBrowser/4.0 Chrome/44.0.2403.133 "
				+ "Mobile Safari/537.36");
		wv_login.setHorizontalScrollBarEnabled(true);
		wv_login.setVerticalScrollBarEnabled(true);
		wv_login.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		wv_login.setWebViewClient(new CustomWebViewClient(this, true));
		wv_login.setWebChromeClient(new CustomWebChromeClient(this));
	}
	
	public void setTvTitle(String title) {
        tv_title.setText(title);
	}
	
	public void loadPage(String url) {
		MLog.d(TAG, "URL : " + url);
		wv_login.loadUrl(url);
	}

	@Override
	protected void onResume() {
		// Set before super.onResume() so the base class already sees the login menu index.
		App.mMenuIndex = Const.LOGIN;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the transition animation when this screen leaves.
		overridePendingTransition(0, 0);
	}

	public void loginFinish(boolean status) {
		if (status) {
			Intent intent = getIntent();
			// Only one flag is passed back, and download wins if both were set.
			if (mDownload)
				intent.putExtra("download", true);
			else if (mReceivedData)
				intent.putExtra("received_data", true);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			showToast(getString(R.string.login_fail));
		}
	}

	private void unityCheck() {
		// Sends a notice only when the screen was opened during Unity play and a Unity activity is
		// still current.
		if (mUnityPlayState && UnityPlayer.currentActivity != null) {
			new UnityCommon(this).nativeVRIn(((UnityActivity) UnityPlayer.currentActivity).getActivityType());
		}
	}

	@Override
	public void onBackPressed() {
		if (goBack())
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		destroyActivityFinishReceiver();
		super.onDestroy();
	}

	public WebView getWebView() {
		return wv_login;
	}

	/**
	 * Switches to a sub-page state: the button shows back, or close for END, and url is the page
	 * that back returns to in JOIN.
	 */
	public void loadLoginPage(String type, String title, String url) {
        mType = type;
        mMoveUrl = url;
        setTvTitle(title);
        
        int resId = R.drawable.btn_top_back;
        if (mType.equals(END))
        	resId = R.drawable.btn_top_close;
        
        btn_close.setBackgroundResource(resId);
	}

	public void memberJoinComplete() {
		Intent intent = new Intent();
		// The caller gets the "my_storage" flag in a fresh intent rather than the launch extras.
		intent.putExtra("my_storage", true);
		setResult(RESULT_OK, intent);
		finish();
	}
}
