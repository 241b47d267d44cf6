/*
 * Reads or updates this device's push-notification setting through "comm.php" and parses the
 * reply. start picks a get or set flag and takes the app version from whichever context the
 * instance holds. It adds the Firebase token, or a random value when there is none, plus the
 * stored member index, then sends them. getData takes the response JSON. It keeps the push status
 * for get requests, stores the notice through App and fills the public event fields; getPushStatus
 * returns the kept status.
 */
package kr.ixvito.bigplayplus.network.api;

import android.app.Service;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.ParamData;

import org.json.JSONException;
import org.json.JSONObject;

public class PushApi extends NetworkCommonData {

    /**
     * Last status read by getData; empty until a get reply is parsed, and reset to empty on a
     * parse error.
     */
    private String mPushStatus = "";

    /**
     * Filled straight from the reply; left as they were if an exception is thrown before they are
     * read.
     */
    public String event_yn;
    public String event_url;

    /**
     * One constructor for a background service and one for an activity; start checks mService
     * first, then mAct, to find a context.
     */
    public PushApi(Service service) {
        init(service, "comm.php");
    }

    public PushApi(BaseActivity act) {
        init(act, "comm.php");
    }

    public void start(boolean isSetPushStatus, boolean isPushOn, boolean showProgress) {
        ReqPush req = new ReqPush();

        if (isSetPushStatus) {
            req.flag = "setPushStatus";
        } else {
            req.flag = "getPushStatus";
        }

        req.vrAgent = "AND";

        // If neither mService nor mAct is set, context stays null when passed to getVersionName.
        Context context = null;
        if (mService != null) {
            context = mService.getApplicationContext();
        } else if (mAct != null) {
            context = mAct.getApplicationContext();
        }

        req.version = Util.getVersionName(context);

        // A null token is replaced with Util.getRandom so the parameter is never null; the same
        // fallback applies if UTF-8 encoding fails.
        req.deviceToken = FirebaseInstanceId.getInstance().getToken();
        try {
            if (req.deviceToken != null) {
                req.deviceToken = URLEncoder.encode(req.deviceToken, "UTF-8");
            } else {
                req.deviceToken = Util.getRandom();
            }
        } catch (UnsupportedEncodingException e) {
            MLog.d("NetworkCommonData", "UnsupportedEncodingException : " + e.toString());

            req.deviceToken = Util.getRandom();
        }

        MLog.d("NetworkCommonData", "req.deviceToken : " + req.deviceToken);

        // pushStatus is filled only for set requests: true maps to "Y", false to "N".
        if (isSetPushStatus) {
            if (isPushOn) {
                req.pushStatus = "Y";
            } else {
                req.pushStatus = "N";
            }
        }

        ArrayList<ParamData> paramList = new ArrayList<>();
        paramList.add(new ParamData("flag", req.flag));
        paramList.add(new ParamData("vrAgent", req.vrAgent));
        paramList.add(new ParamData("version", req.version));
        paramList.add(new ParamData("deviceToken", req.deviceToken));

        // The member index saved at login goes with every push request, get or set.
        PreferenceManager pref = App.getPref();
        req.vm_idx = pref.getString("vm_idx");
        paramList.add(new ParamData("vm_idx", req.vm_idx));

        // The status is appended only for set requests, so a get carries five parameters and a set
        // carries six.
        if (isSetPushStatus) {
            paramList.add(new ParamData("pushStatus", req.pushStatus));
        }

        setProgress(showProgress);

        super.start(paramList, req);
    }

    /**
     * A null json returns with nothing changed. A missing key throws JSONException, which clears
     * the status and the notice. For example, on a get,
     * {"pushStatus":"Y","notice":"","event_yn":"N","event_url":""} sets mPushStatus to "Y".
     */
    public void getData(JSONObject json, boolean isSetPushStatus) {
        if (json == null) {
            return;
        }

        try {

            // Set replies are not asked for pushStatus, so a set reply without that key still
            // parses.
            if (!isSetPushStatus) {
                mPushStatus = json.getString("pushStatus");
            }

            // 공지사항
            App.setNotice(json.getString("notice"));

            event_yn = json.getString("event_yn");
            event_url = json.getString("event_url");

        } catch (JSONException e) {
            MLog.d("NetworkCommonData", "JSONException : " + e);

            mPushStatus = "";
            App.setNotice("");
        }
    }

    public String getPushStatus() {
        return mPushStatus;
    }

    public class ReqPush extends BaseObj {
        public String flag = "";
        public String vrAgent = "";
        public String version = "";
        public String deviceToken = "";
        public String pushStatus = "";
        public String vm_idx = "";
    }
}
