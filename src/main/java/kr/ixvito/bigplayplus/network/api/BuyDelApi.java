/*
 * Sends a delete request for a registered content item to buy_del.php. The caller fills vm_idx and
 * vv_idx on a ReqBuyDel from getReqBuyDel and calls start. The class defines no parser for the
 * reply.
 */
package kr.ixvito.bigplayplus.network.api;

import java.util.ArrayList;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.ParamData;

//정액제, 월정액 상품 삭제
public class BuyDelApi extends NetworkCommonData
{
	public class ReqBuyDel extends BaseObj	{
		public String vm_idx = "";
		public String vv_idx = "";
	}

	public BuyDelApi(BaseActivity a) {
		init(a, "buy_del.php");
	}

	public ReqBuyDel getReqBuyDel() {
		return new ReqBuyDel();
	}

	public void start(ReqBuyDel reqObj, boolean isProgress) {
		ArrayList<ParamData> arData = new ArrayList<ParamData>();
		// Unlike BuyActionApi, vm_idx here is taken from the request object, not from preferences.
		arData.add(new ParamData("vm_idx", reqObj.vm_idx));
		arData.add(new ParamData("vv_idx", reqObj.vv_idx));
		arData.add(new ParamData("vrAgent", "AND"));

		setProgress(isProgress);
		super.start(arData, reqObj);
	}
}
