/*
 * Reacts to Firebase token refreshes by starting a PushApi request and handling its reply through
 * the NetworkInterface callback. PushApi is built in onCreate, before any refresh, and its network
 * thread is stopped in onDestroy. Only a "getPushStatus" reply is acted on: it is parsed, and when
 * the status is "Y" a second request starts.
 */
package kr.ixvito.bigplayplus;

import com.google.firebase.iid.FirebaseInstanceIdService;

import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.api.PushApi;

import org.json.JSONObject;

public class BigPlayInstanceIdService extends FirebaseInstanceIdService implements NetworkCommonData.NetworkInterface {

    private PushApi mPushApi;

    public BigPlayInstanceIdService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPushApi = new PushApi(this);
    }

    @Override
    public void onTokenRefresh() {
        mPushApi.start(false, false, false);
    }

    @Override
    public void getNetworkData(JSONObject json, String apiName, BaseObj req, String code, String msg) {
        // Replies from other APIs, null JSON and other request flags are ignored. The cast expects
        // every comm.php request here to be a ReqPush.
        if ("comm.php".equals(apiName) && json != null && ((PushApi.ReqPush)req).flag.equals("getPushStatus")) {
            mPushApi.getData(json, false);

            if ("Y".equals(mPushApi.getPushStatus())) {
                mPushApi.start(true, true, false);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mPushApi != null) {
            mPushApi.stopNetworkThread();
        }
        super.onDestroy();
    }
}
