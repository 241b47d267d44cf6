/*
 * Fetches the category list and keeps a copy of the last reply in preferences. start always sends
 * vm_idx, empty when none is stored. getData parses the data array into RespCategory items and
 * falls back to the stored copy when given null.
 */
package kr.ixvito.bigplayplus.network.api;

import java.util.ArrayList;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.ParamData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//카테고리 리스트
public class CategoryApi extends NetworkCommonData
{
	public class RespCategory {
		public String cate_code = "";
		public String cate_name = "";
	}

	public CategoryApi(BaseActivity a) {
		init(a, "category.php");
	}

	public RespCategory getRespCategory() {
		return new RespCategory();
	}

	public void start(boolean isProgress) {
		ArrayList<ParamData> arData = new ArrayList<ParamData>();
		arData.add(new ParamData("vrAgent", "AND"));

		PreferenceManager pref = App.getPref();
		String vm_idx = pref.getString("vm_idx");
		// A null or empty stored vm_idx is sent as "", so the parameter is always present.
		if(vm_idx != null && !vm_idx.equals(""))
			arData.add(new ParamData("vm_idx", vm_idx));
		else
			arData.add(new ParamData("vm_idx", ""));

		setProgress(isProgress);
		super.start(arData, new BaseObj());
	}

	public ArrayList<RespCategory> getData(JSONObject json) {
		PreferenceManager pref = App.getPref();
		ArrayList<RespCategory> arReturn = new ArrayList<RespCategory>();

		// A null reply reuses the category_list saved by an earlier call. With nothing saved, or
		// with text that fails to parse, the result is an empty list.
		if(json == null) {
			//이전에 받은 카테고리 재사용
			String strCategory = pref.getString("category_list");
			if(strCategory == null || strCategory.equals("")) {
				return arReturn;
			}
			else
			{
				try {
					json = new JSONObject(strCategory);
				}catch (JSONException e) {
					MLog.d(NetworkCommonData.class.getSimpleName(), "JSONException : " + e);
					return arReturn;
				}
			}
		}

		//preference에 넣어 놓음
		pref.setString("category_list", json.toString());
		try
		{
			JSONArray arJson = json.getJSONArray("data");

			int cnt = arJson.length();
			for(int i = 0; i < cnt; i++)
			{
				RespCategory item = new RespCategory();
				JSONObject objItem = arJson.getJSONObject(i);

				item.cate_name = objItem.getString("cate_name");
				item.cate_code = objItem.getString("cate_code");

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
