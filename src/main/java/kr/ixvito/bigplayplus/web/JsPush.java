/*
 * Gives the page in PushActivity two JavaScript calls. One closes the dialog and finishes the
 * activity. The other first starts LoadingActivity with the page's go_url as an extra, then closes
 * the same way.
 */
package kr.ixvito.bigplayplus.web;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import kr.ixvito.bigplayplus.activity.LoadingActivity;
import kr.ixvito.bigplayplus.activity.PushActivity;
import kr.ixvito.bigplayplus.common.MLog;

public class JsPush {
    private PushActivity mAct;

    public JsPush(PushActivity act) {
        mAct = act;
    }

    @JavascriptInterface
    public void closePopup() {
        MLog.d("JsPush", "closePopup");

        // The dialog is closed before the activity finishes, the same order startApp uses.
        mAct.closeDialog();
        mAct.finish();
    }

    @JavascriptInterface
    public void startApp(String go_url) {
        MLog.d("JsPush", "startApp");

        Intent intent = new Intent(mAct, LoadingActivity.class);
        // Started from a page callback in an activity that is about to finish, with the new-task
        // flag added.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("go_url", go_url);
        mAct.startActivity(intent);

        mAct.closeDialog();
        mAct.finish();
    }

}
