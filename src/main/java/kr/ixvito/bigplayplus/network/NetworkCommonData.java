/*
 * Builds a GET request for one server script and hands the reply back to the activity or service
 * that asked for it. init picks the owner, fixes the URL and creates a private worker thread.
 * start then appends version, signature and salt, plus a device id when a vm_idx parameter is
 * present, and queues the URL. The worker posts the filled BaseObj to mNetworkHandler, which
 * parses the JSON and routes it through setUiData to the owner or to the request's BaseItem. init
 * must be called before start.
 */
package kr.ixvito.bigplayplus.network;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCommonData {
	public static final String TAG = "NetworkCommonData";

	public static final String COMMON_URL = "https://www.service.example/vr/native/";
    public static final String KEY = "YOUR_API_KEY";

	public static final String SUCCESS = "000";

	protected BaseActivity mAct;
	/**
	 * True only for activity-owned requests; it decides whether getUrl shows the activity's
	 * progress indicator.
	 */
	protected boolean mProgress;
	protected Service mService;
	private NetworkThread mNetworkThread;
	private String mApiName;
	protected String mCommonUrl;

	public interface NetworkInterface {
		public void getNetworkData(JSONObject jsonObj, String apiName, BaseObj obj, String code, String msg);
	}

	public void init(BaseActivity act, String apiName) {
		mAct = act;
		mService = null;
		mProgress = true;
		initCommon(apiName);
	}

	public void init(Service service, String apiName) {
		mAct = null;
		mService = service;
		mProgress = false;
		initCommon(apiName);
	}

	private void initCommon(String apiName) {
		mApiName = apiName;
		mCommonUrl = Util.origin(COMMON_URL);

		// The two suffixed names share a script, so only the part before the semicolon goes into
		// the URL: buy_filelist.php;download becomes buy_filelist.php. The full name stays in
		// mApiName so replies can still be told apart.
		if (apiName.equals(NetworkApiName.buy_download) || apiName.equals(NetworkApiName.drm_check)) {
			String[] parts = apiName.split(";");
			mCommonUrl += parts[0];
		} else {
			mCommonUrl += apiName;
		}
		// Each call starts a new worker thread owned by this object; stopNetworkThread ends it.
		mNetworkThread = new NetworkThread();
	}

	/**
	 * Adds its own entries to the caller's logData list, so passing the same list to start twice
	 * repeats those parameters.
	 */
	public void start(ArrayList<ParamData> logData, BaseObj obj) {
		obj.setApiName(mApiName);

		Context context;
		if(mService != null)
			context = mService.getApplicationContext();
		else context = mAct.getApplicationContext();

		logData.add(new ParamData("plus_version", Util.getVersionName(context)));

        Random random = new SecureRandom();
        // The salt is a random value from 0 to 999999998 and is sent as vSt; vMd is the MD5 of KEY
        // followed by that salt.
        String salt = String.valueOf(random.nextInt(999999999));
        String enc = Util.getMD5(KEY + salt);

        // Digests of 31 or 30 characters are left-padded with zeros to 32; any other length is
        // sent unchanged.
        if(enc.length() == 31){
            enc = "0" + enc;
        }else if(enc.length() == 30){
            enc = "00" + enc;
        }

        logData.add(new ParamData("vMd", enc));
        logData.add(new ParamData("vSt", salt));

		setDeviceId(logData);

		String url = getUrl(logData);
		MLog.d(TAG, "URL : " + url);
		NetworkThread.NetworkData data = mNetworkThread.getNetworkData(url, mNetworkHandler, obj);
		mNetworkThread.addQueue(data);
	}

	/**
	 * Also shows the progress indicator, which handleMessage hides when the reply arrives.
	 */
	public String getUrl(ArrayList<ParamData> logData) {
		String url = setParameter(mCommonUrl, logData);
		showProgress();
		return url;
	}

	private void showProgress() {
		if (mProgress && mAct != null)
			mAct.showProgress();
	}

	private boolean isContain(ArrayList<ParamData> data) {
		int size = data.size();
		boolean isValue = false;

		for (int i = 0; i < size; i++) {
			if (data.get(i).getKey().equals("vm_idx")) {
				isValue = true;
				break;
			}
		}
		return isValue;
	}

	private void setDeviceId(ArrayList<ParamData> logData) {
		boolean isValue = isContain(logData);

		if (isValue) {
			String deviceId = getMobileKey();
			logData.add(new ParamData("device_id", deviceId));
		}
	}

	public void setProgress(boolean flag) {
		mProgress = flag;
	}

	/**
	 * Joins the parameters as key=value pairs after a question mark and trims the final ampersand.
	 * For [(a,1),(b,2)] the result is url?a=1&b=2; an empty list returns url with no question
	 * mark. Keys and values are appended as given.
	 */
	public String setParameter(String url, ArrayList<ParamData> logData) {
		if (logData.size() == 0)
			return url;

		StringBuilder targetURL = new StringBuilder();
		targetURL.append(url).append("?");

		for (ParamData idx : logData) {
			targetURL.append(idx.getKey()).append("=").append(idx.getValue()).append("&");
		}

		String paramStr = targetURL.subSequence(0, targetURL.lastIndexOf("&")).toString();
		MLog.d(TAG, "targetURL = " + paramStr);
		return paramStr;
	}

	/**
	 * The reply goes to the activity or service unless the request's BaseItem is set, in which
	 * case the BaseItem receives it. Whichever is chosen must implement NetworkInterface, or the
	 * cast throws ClassCastException.
	 */
	public void setUiData(JSONObject jsonObj, BaseObj obj, String apiName, String code, String msg) {

		NetworkInterface networkInterface = null;

		if(mAct != null) {
			networkInterface = (NetworkInterface) mAct;
		} else {
			networkInterface = (NetworkInterface) mService;
		}

		BaseItem item = obj.getBaseItem();
		if (item != null) {
			networkInterface = (NetworkInterface) item;
		}

		if (networkInterface != null) {
			networkInterface.getNetworkData(jsonObj, apiName, obj, code, msg);
		}
	}

	public void stopNetworkThread() {
		mNetworkThread.stopThread();
	}

	/**
	 * flag is true when no response text arrived. In both cases a null JSON object is still
	 * delivered through setUiData, so the owner can react.
	 */
	public void showErrorMsg(BaseObj obj, String apiName, boolean flag, String code, String msg) {
		if (flag) {
			MLog.d("NetworkCommonData", "##### server no connect #####");
		} else {
			MLog.d("NetworkCommonData", "message = " + msg);
		}
		setUiData(null, obj, apiName, code, msg);
	}

	@SuppressLint("HandlerLeak") 
	public Handler mNetworkHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(mAct != null)
				mAct.hideProgress();

			// Replies for a finishing activity are dropped; requests owned by a service continue.
			if (mAct != null && mAct.isFinishing() && mService == null) {
				return;
			}

			BaseObj obj = (BaseObj) msg.obj;

			String responseText = obj.getResponseText();
			String apiName = obj.getApiName();

			// Null text comes from a failed getResponseHttp; null and empty text are both reported
			// as no connection.
			if (responseText == null || responseText.length() == 0) {
				showErrorMsg(obj, apiName, true, "", "");
				return;
			}

			JSONObject jobj = null;
			String code = "";
			try {
				jobj = new JSONObject(responseText);

				code = jobj.getString("code");
				String message = jobj.getString("msg");

				if (SUCCESS.equals(code)) {
					setUiData(jobj, obj, apiName, code, message);
				} else {
					showErrorMsg(obj, apiName, false, code, message);
				}
			} catch (JSONException e) {
				MLog.d(TAG, "JSONException:" + e.toString());
				if (SUCCESS.equals(code)) {
					setUiData(jobj, obj, apiName, code, "");
				} else {
					showErrorMsg(obj, apiName, false, code, "");
				}
			}

		}
	};

	protected String getMobileKey() {
		Context context;
		if(mService != null)
			context = mService.getApplicationContext();
		else context = mAct.getApplicationContext();

		return Util.getDeviceID(context);
	}
}
