/*
 * Sends a DRM check for one file to the comm.php;drm endpoint with flag, vrAgent, vm_idx, the
 * URL-encoded title and the size. start fills these parameters from a ReqDrmCheck. getData reports
 * the result as a boolean and treats any non-null reply as a pass.
 */
package kr.ixvito.bigplayplus.network.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.ParamData;

import org.json.JSONObject;

public class DrmCheckApi extends NetworkCommonData
{
    public class ReqDrmCheck extends BaseObj {
        public String flag = "drmCheck";
        public String vrAgent = "AND";
        public String vm_idx = "";
        public String vf_title = "";
        public String vf_size = "";
        public boolean vr_player = false;

        public String path = "";
        public String title = "";
    }

    public DrmCheckApi(BaseActivity a) {
        init(a, "comm.php;drm");
    }

    public ReqDrmCheck getReqDrmCheck() {
        return new ReqDrmCheck();
    }

    public void start(ReqDrmCheck reqObj) {
        ArrayList<ParamData> arData = new ArrayList<ParamData>();
        arData.add(new ParamData("flag", reqObj.flag));
        arData.add(new ParamData("vrAgent", reqObj.vrAgent));
        arData.add(new ParamData("vm_idx", reqObj.vm_idx));

        // Copies the unencoded title into reqObj.title before vf_title is replaced by its UTF-8
        // URL-encoded form, so the request object holds both. UTF-8 is always supported by Java,
        // so the empty catch is not reached in practice.
        reqObj.title = reqObj.vf_title;
        try {
            reqObj.vf_title = URLEncoder.encode(reqObj.vf_title, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {}

        arData.add(new ParamData("vf_title", reqObj.vf_title));
        arData.add(new ParamData("vf_size", reqObj.vf_size));

        setProgress(true);
        super.start(arData, reqObj);
    }

    /**
     * Only checks for a non-null JSON object; the contents of the reply are not read.
     */
    public boolean getData(JSONObject json) {
        boolean check = false;

        if(json != null)
            check = true;

        return check;
    }
}
