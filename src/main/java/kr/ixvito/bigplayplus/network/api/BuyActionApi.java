/*
 * Registers a purchase action with buy_action.php and reads back the file details for one content
 * item. The caller gets a ReqBuyAction from getReqBuyAction, fills it and passes it to start. The
 * same object goes through super.start, so state, start_activity and downloadData stay with the
 * request. getData turns the reply into a RespBuyAction. Either an activity or a Service can own
 * the request.
 */
package kr.ixvito.bigplayplus.network.api;

import android.app.Service;

import java.util.ArrayList;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.download.DownloadData;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.ParamData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//정액제, 월정액 선결제 등록 및 상품다운
public class BuyActionApi extends NetworkCommonData
{
	/**
	 * Values for ReqBuyAction.state. start does not send state to the server; it only stays on the
	 * request object passed to super.start.
	 */
	public static final int VR_PLAY = 0;
	public static final int NORMAL_PLAY = 1;
	public static final int DOWNLOAD = 2;

	public class ReqBuyAction extends BaseObj
	{
		public String vv_idx = "";
		public String vf_idx = "";

        public String vv_title = "";
        public String drm_yn = "";
        public String vv_thumb = "";

        /**
         * Defaults to -1, which matches none of VR_PLAY, NORMAL_PLAY or DOWNLOAD until the caller
         * sets it.
         */
        public int state = -1;		//0 : vr재생, 1 : 일반재생, 2 : 다운로드
        public boolean start_activity = false;
        public DownloadData downloadData = null;
	}

	public class RespBuyAction
	{
		public String vv_idx = "";
		public String vv_title = "";
		public String vm_idx = "";
		public String vf_idx = "";
		public String vf_url = "";
	}

	public BuyActionApi(BaseActivity a) {
		init(a, "buy_action.php");
	}

    public BuyActionApi(Service a) {
        init(a, "buy_action.php");
    }

	public ReqBuyAction getReqBuyAction() {
		return new ReqBuyAction();
	}

	public void start(ReqBuyAction reqObj, boolean isProgress) {
		ArrayList<ParamData> arData = new ArrayList<ParamData>();

		// vm_idx comes from stored preferences rather than from reqObj; ReqBuyAction has no field
		// for it.
		PreferenceManager pref = App.getPref();
		String vm_idx = pref.getString("vm_idx");
		arData.add(new ParamData("vm_idx", vm_idx));
		arData.add(new ParamData("vv_idx", reqObj.vv_idx));
		arData.add(new ParamData("vf_idx", reqObj.vf_idx));
		arData.add(new ParamData("vrAgent", "AND"));

		setProgress(isProgress);
		super.start(arData, reqObj);
	}

	/**
	 * Reads only the first element of the data array. An empty array or a missing key throws
	 * JSONException, which is logged; fields read before the failure are kept and the rest stay
	 * "". A null reply returns null rather than an empty object.
	 */
	public RespBuyAction getData(JSONObject json) {
		if(json == null)
			return null;

		RespBuyAction respObj = new RespBuyAction();
		try
		{
			JSONArray arJson = json.getJSONArray("data");
			JSONObject item = arJson.getJSONObject(0);

			respObj.vv_idx = item.getString("vv_idx");
			respObj.vv_title = item.getString("vv_title");
			respObj.vm_idx = item.getString("vm_idx");
			respObj.vf_idx = item.getString("vf_idx");
			respObj.vf_url = item.getString("vf_url");
		}
		catch (JSONException e)
		{
			MLog.d(NetworkCommonData.class.getSimpleName(), "JSONException : " + e);
		}

		return respObj;
	}
}
