/*
 * Shows the notice web page in a WebView, or a no-Wi-Fi image instead when Util.getNetworkConnect
 * reports no connection. The page address is passed through Util.origin before loading. The base
 * class's activity-finish receiver is set up in onCreate and removed in onDestroy.
 */
package kr.ixvito.bigplayplus.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.web.CustomWebChromeClient;
import kr.ixvito.bigplayplus.web.CustomWebViewClient;

public class NotiWebActivity extends BaseActivity {
    private WebView wv_noti;
    private String mUrl;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti_web);

        init();
        initActivityFinishReceiver();
    }

    private void init() {
        initWebView();
        // Without a connection, the WebView is hidden and nothing is loaded, leaving mUrl null.
        if (!Util.getNetworkConnect(this)) {
            wv_noti.setVisibility(View.GONE);
            findViewById(R.id.iv_no_wifi).setVisibility(View.VISIBLE);
            return;
        }

        mUrl = Util.origin("https://www.notice-host.example/vr/native/notice.php?vrAgent=AND");
        loadPage(mUrl);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        wv_noti = (WebView) findViewById(R.id.wv_noti);
        WebSettings settings = wv_noti.getSettings();

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        wv_noti.setHorizontalScrollBarEnabled(true);
        wv_noti.setVerticalScrollBarEnabled(true);
        wv_noti.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv_noti.setWebViewClient(new CustomWebViewClient(this, true));
        wv_noti.setWebChromeClient(new CustomWebChromeClient(this));
    }

    private void loadPage(String url) {
        MLog.d(TAG, "URL : " + url);
        wv_noti.loadUrl(url);
    }


    @Override
    protected void onResume() {
        // Assigned ahead of super.onResume so the menu index is already NOTI while the base resume
        // runs.
        App.mMenuIndex = Const.NOTI;
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero for both animations turns off the transition when this screen is left.
        overridePendingTransition(0, 0);
    }

    /**
     * Only the close button is handled; it finishes the activity.
     */
    public void onClickNoti(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        destroyActivityFinishReceiver();
        super.onDestroy();
    }
}
