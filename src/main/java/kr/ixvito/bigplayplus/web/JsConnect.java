/*
 * Bridges JavaScript in the app's web views to native code through @JavascriptInterface methods.
 * An instance is bound to either a login activity or a storage activity, and mStorage records
 * which. Only loadWebPage checks mStorage; every other method uses the login activity. The login
 * callbacks compare an MD5 of a salted value with a supplied hash, then save credentials and the
 * member index in preferences. The other methods post work to a web view's thread to open URLs,
 * call a page function or call back into the activity.
 */
package kr.ixvito.bigplayplus.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.activity.LoginWebActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.common.Util;

public class JsConnect {
    private final String TAG = "JsConnect";

    /**
     * Only the field for the constructor that ran is set; the other stays null.
     */
    private LoginWebActivity mAct;
    private MyStorageActivity mStorageAct;

    private boolean mStorage;

    public JsConnect(LoginWebActivity act) {
        mAct = act;
        mStorage = false;
    }

    public JsConnect(MyStorageActivity act) {
        mStorageAct = act;
        mStorage = true;
    }

    /**
     * Calls loginFinish with the result, whether or not the login succeeded.
     */
    @JavascriptInterface
    public void loginComplete(String saveIdYN, String saveIdValue, String autoLoginYN, String vm_idx, String e_password, String vMd, String vSt) {
        boolean loginSuccess = loginCommon(saveIdYN, saveIdValue, autoLoginYN, vm_idx, e_password, vMd, vSt);

        mAct.loginFinish(loginSuccess);
    }

    @JavascriptInterface
    public void loginCompleteNotMove(String saveIdYN, String saveIdValue, String autoLoginYN, String vm_idx, String e_password, String vMd, String vSt) {
        boolean loginSuccess = loginCommon(saveIdYN, saveIdValue, autoLoginYN, vm_idx, e_password, vMd, vSt);

        if (!loginSuccess) {
            mAct.showToast(mAct.getString(R.string.login_fail));
        }
    }

    /**
     * Returns true only when the hash matches and vm_idx is non-empty. On a hash match,
     * preferences are written whatever vm_idx is; on a mismatch, only the stored index is cleared.
     * For example, a matching hash with a null vm_idx stores "" and returns false.
     */
    public boolean loginCommon(String saveIdYN, String saveIdValue, String autoLoginYN, String vm_idx, String e_password, String vMd, String vSt) {
        MLog.d(TAG, "saveIdYN : " + saveIdYN);
        MLog.d(TAG, "saveIdValue : " + saveIdValue);
        MLog.d(TAG, "autoLoginYN : " + autoLoginYN);
        MLog.d(TAG, "vm_idx : " + vm_idx);
        // The password value is masked in the log.
        MLog.d(TAG, "e_password : ***");
        MLog.d(TAG, "vMd : " + vMd);
        MLog.d(TAG, "vSt : " + vSt);

        boolean loginSuccess = false;

        PreferenceManager pref = App.getPref();

        // the login page signs vSt with a shared salt; vMd must match
        String md5 = Util.getMD5("MD5_SALT_PLACEHOLDER" + vSt);
        if (md5.equals(vMd)) {
            MLog.d(TAG, "##### key.equals(vMd) #####");

            // login_maintain becomes true only for exactly "Y"; any other value, null included,
            // gives false.
            pref.setBoolean("login_maintain", "Y".equals(autoLoginYN));
            pref.setString("autoLoginYN", autoLoginYN);
            pref.setString("saveIdValue", saveIdValue);
            pref.setString("saveIdYN", saveIdYN);
            pref.setString("login_pw", e_password);

            if (vm_idx != null && !"".equals(vm_idx)) {
                loginSuccess = true;
            } else {
                // A null index becomes "" so that the preference never holds null.
                vm_idx = "";
            }
            pref.setString("vm_idx", vm_idx);
        } else {
            pref.setString("vm_idx", "");
        }
        return loginSuccess;
    }

    @JavascriptInterface
    public void progressStart() {
        MLog.d(TAG, "progressStart");

        // JavaScript interface calls arrive off the UI thread; posting to the web view runs the
        // page load on the thread that owns the WebView.
        mAct.getWebView().post(new Runnable() {
            @Override
            public void run() {
                MLog.d(TAG, "javascript:loginResult");

                String android_id = Util.getDeviceID(mAct);
                MLog.d(TAG, "device_id : " + android_id);

                // The device id is placed inside single quotes as the argument to the page's
                // loginResult function.
                mAct.loadPage("javascript:loginResult('" + android_id + "')");
            }
        });
    }

    @JavascriptInterface
    public void loadWebPage(final String url) {
        // In the storage branch, nothing happens if that activity has no event web view.
        if (mStorage) {
            WebView wvEvent = mStorageAct.getWvEvent();
            if (wvEvent != null) {
                wvEvent.post(new Runnable() {
                    @Override
                    public void run() {
                        // The URL goes to the system as an ACTION_VIEW intent instead of loading
                        // inside the app.
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        webIntent.setData(Uri.parse(url));
                        mStorageAct.startActivity(webIntent);
                    }
                });
            }
        } else {
            mAct.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(url));
                    mAct.startActivity(webIntent);
                }
            });

        }
    }

    @JavascriptInterface
    public void loadLoginPage(final String type, final String title, final String url) {
        mAct.getWebView().post(new Runnable() {
            @Override
            public void run() {
                // The posted Runnable already runs on the main thread, so runOnUiThread runs this
                // at once.
                mAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAct.loadLoginPage(type, title, url);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void memberJoinComplete() {
        mAct.getWebView().post(new Runnable() {
            @Override
            public void run() {
                mAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAct.memberJoinComplete();
                    }
                });
            }
        });
    }

}
