/*
 * Posts only the stored vm_idx to chkLog.php, always with the progress indicator on. The ReqChkLog
 * fields are not sent; the object is only handed to super.start with the parameters. The class
 * defines no parser for the reply.
 */
package kr.ixvito.bigplayplus.network.api;

import java.util.ArrayList;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.ParamData;

public class ChkLogApi extends NetworkCommonData
{
	/**
	 * Its fields stay on the request object passed to super.start; start builds no parameter from
	 * them.
	 */
	public class ReqChkLog extends BaseObj {
		public String vv_idx = "";
		public String vf_idx = "";

		public String vv_title = "";
        public String vf_cnt = "";
	}

	public ChkLogApi(BaseActivity a) {
        init(a, "chkLog.php");
    }

	public ReqChkLog getReqChkLog() {
		return new ReqChkLog();
	}

	public void start(ReqChkLog reqObj) {
		ArrayList<ParamData> arData = new ArrayList<ParamData>();

		PreferenceManager pref = App.getPref();
		String vm_idx = pref.getString("vm_idx");
		arData.add(new ParamData("vm_idx", vm_idx));

		setProgress(true);
		super.start(arData, reqObj);
	}
}
