/*
 * Replaces a web page's JavaScript alert() with a non-cancelable dialog on the hosting activity
 * and reports the user's OK back to the page through the JsResult.
 */
package kr.ixvito.bigplayplus.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.common.MLog;

public class CustomWebChromeClient extends WebChromeClient {

    private static final String TAG = "CustomWebChromeClient";

    private BaseActivity mAct;

    public CustomWebChromeClient(BaseActivity activity) {
        super();

        mAct = activity;
    }

    /**
     * Shows a page's alert() as the app's own dialog on the hosting activity.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        MLog.d(TAG, "onJsAlert url : " + url);

        // No dialog can be shown on a finishing activity, so the alert is cancelled at once and
        // the page's script is not left waiting.
        if (mAct.isFinishing()) {
            result.cancel();
            return true;
        }

        // Because setCancelable(false) leaves OK as the only way out, confirm() is reached
        // whenever the dialog has been shown.
        new AlertDialog.Builder(mAct).setTitle(mAct.getString(R.string.alert)).setMessage(message).setCancelable(false).setPositiveButton(mAct.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                result.confirm();
            }
        }).create().show();
        // Returning true tells WebView the alert was handled here, so it shows no dialog of its
        // own.
        return true;
    }
}
