/*
 * Asks appver.php for the app version and reads it back. start sends only the fixed vrAgent
 * parameter, turns on the progress indicator and passes an empty BaseObj; the reply JSON is later
 * handed to getData, which pulls data.plus_version.
 */
package kr.ixvito.bigplayplus.network.api;

import java.util.ArrayList;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.ParamData;

import org.json.JSONException;
import org.json.JSONObject;

//앱 버전 체크
public class AppVerApi extends NetworkCommonData
{
	public AppVerApi(BaseActivity a) {
		init(a, "appver.php");
	}

	public void start() {
		ArrayList<ParamData> arData = new ArrayList<ParamData>();
        arData.add(new ParamData("vrAgent", "AND"));

        setProgress(true);
        super.start(arData, new BaseObj());
    }

    /**
     * Returns "" for a null reply, and also when data or plus_version is missing, because the
     * JSONException is logged and the empty default is kept.
     */
    public String getData(JSONObject json, BaseObj reqObj) {
		if(json == null)
			return "";

        String version = "";
		try {
            JSONObject dataObj = json.getJSONObject("data");
            version = dataObj.getString("plus_version");

		} catch (JSONException e) {
			MLog.d(NetworkCommonData.class.getSimpleName(), "JSONException : " + e);
		}

		return version;
    }
}
