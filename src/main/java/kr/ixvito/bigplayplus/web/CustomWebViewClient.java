/*
 * Logs each page load. When built with progress enabled, it shows the activity's progress
 * indicator as a page starts and hides it when the page finishes. URL loading itself is left to
 * WebViewClient's default handling.
 */
package kr.ixvito.bigplayplus.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.common.MLog;

public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = "CustomWebViewClient";

    private BaseActivity mAct;

    /**
     * Fixed at construction; when false, the client only logs.
     */
    private boolean mProgress;

    public CustomWebViewClient(BaseActivity activity, boolean progress) {
        super();

        mAct = activity;
        mProgress = progress;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        MLog.d(TAG, "UrlLoading url : " + url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        MLog.d(TAG, "onPageStarted url : " + url);

        super.onPageStarted(view, url, favicon);

        // Shown after the superclass call; onPageFinished mirrors this by hiding before its
        // superclass call.
        if (mProgress) {
            mAct.showProgress();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        MLog.d(TAG, "onPageFinished url : " + url);

        if (mProgress) {
            mAct.hideProgress();
        }

        super.onPageFinished(view, url);
    }
}
