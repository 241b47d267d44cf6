/*
 * Fetches the download file list for one purchased content item and turns it into DownloadData
 * entries. start takes vm_idx from preferences and vv_idx from the ReqBuyDownload, adds fixed
 * ltype and vrAgent values, and posts them. getData parses the reply into a list and records the
 * server's totalCnt in mTotalCnt. Either an activity or a Service can start it.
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

//구매한 콘텐츠 다운로드 정보
public class BuyDownloadApi extends NetworkCommonData
{
	public class ReqBuyDownload extends BaseObj	{
		public String vv_idx = "";	//콘텐츠 번호
	}

	/**
	 * -1 means totalCnt has not been read yet. getData fills it on the first parse and keeps that
	 * value on later calls, so a reused instance keeps reporting the first reply's count.
	 */
	public int mTotalCnt = -1;

	public BuyDownloadApi(BaseActivity a) {
		init(a, "buy_filelist.php;download");
	}

    public BuyDownloadApi(Service a) {
        init(a, "buy_filelist.php;download");
    }

	public ReqBuyDownload getReqBuyDownload() {
		return new ReqBuyDownload();
	}

	public void start(ReqBuyDownload reqObj, boolean isProgress) {
		ArrayList<ParamData> arData = new ArrayList<ParamData>();

		PreferenceManager pref = App.getPref();
		String vm_idx = pref.getString("vm_idx");
		arData.add(new ParamData("vm_idx", vm_idx));
		arData.add(new ParamData("vv_idx", reqObj.vv_idx));
		arData.add(new ParamData("ltype", "2"));
		arData.add(new ParamData("vrAgent", "AND"));

		setProgress(isProgress);
		super.start(arData, reqObj);
	}

	/**
	 * Never returns null; a null reply gives an empty list. A JSONException on any item stops the
	 * loop and returns the items parsed before it, so a bad fourth entry yields three items.
	 */
	public ArrayList<DownloadData> getData(JSONObject json) {
		ArrayList<DownloadData> arReturn = new ArrayList<DownloadData>();
		if(json == null)
			return arReturn;

		try
		{
			if(mTotalCnt == -1)
				mTotalCnt = Integer.parseInt(json.getString("totalCnt"));

			JSONArray arJson = json.getJSONArray("data");

			int cnt = arJson.length();
			for(int i = 0; i < cnt; i++)
			{
				DownloadData item = new DownloadData();
				JSONObject objItem = arJson.getJSONObject(i);

                item.vv_idx = objItem.getString("vv_idx");
                item.vv_title = objItem.getString("vv_title");
                item.vm_idx = objItem.getString("vm_idx");
                item.vf_idx = objItem.getString("vf_idx");
                item.vf_url = objItem.getString("vf_url");
                item.vv_thumb = objItem.getString("vv_thumb");
                item.vf_thumb = objItem.getString("vf_thumb");
                item.vf_size = objItem.getString("vf_size");
                item.cate_name = objItem.getString("cate_name");
                item.cate_code = objItem.getString("cate_code");
                item.vf_title = objItem.getString("vf_title");

				arReturn.add(item);
			}
		}
		catch (JSONException e)
		{
			MLog.d(NetworkCommonData.class.getSimpleName(), "JSONException : " + e);
		}

		return arReturn;
	}
}
