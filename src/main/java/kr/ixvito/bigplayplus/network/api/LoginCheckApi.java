/*
 * Builds and sends a login-check request to "login_check.php" from credentials already stored in
 * preferences. Both public start overloads pass into commonStart. It reads the saved id, member
 * index and password, URL-encodes the id, and packs four parameters with a ReqLoginCheck. It then
 * turns the progress flag on and hands both to the inherited start.
 */
package kr.ixvito.bigplayplus.network.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.ParamData;

public class LoginCheckApi extends NetworkCommonData {

    /**
     * Type values a caller can pass to start(String); the value is kept in the request object's
     * type field.
     */
    public static final String UNITY = "1";
    public static final String DOWNLOAD = "2";

    public LoginCheckApi(BaseActivity act) {
        init(act, "login_check.php");
    }

    private void commonStart(String type) {
        PreferenceManager pref = App.getPref();

        ReqLoginCheck req = new ReqLoginCheck();
        req.saveIdValue = pref.getString("saveIdValue");

        try {
            // Percent-encodes the id as UTF-8, so "a b@c" becomes "a+b%40c"; if the charset were
            // unsupported the raw stored value is sent as is.
            req.saveIdValue = URLEncoder.encode(req.saveIdValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        req.vm_idx = pref.getString("vm_idx");
        req.e_password = pref.getString("login_pw");
        req.vrAgent = "AND";
        req.type = type;

        // The parameter list carries the id, index, password and agent; the type travels only
        // inside req.
        ArrayList<ParamData> paramList = new ArrayList<>();
        paramList.add(new ParamData("saveIdValue", req.saveIdValue));
        paramList.add(new ParamData("vm_idx", req.vm_idx));
        paramList.add(new ParamData("e_password", req.e_password));
        paramList.add(new ParamData("vrAgent", req.vrAgent));

        setProgress(true);

        super.start(paramList, req);
    }

    public void start(String type) {
        commonStart(type);
    }

    /**
     * Uses an empty type, the same as the field's default.
     */
    public void start() {
        commonStart("");
    }

    public class ReqLoginCheck extends BaseObj {
        public String saveIdValue="";
        public String vm_idx="";
        public String e_password="";
        public String vrAgent="";
        public String type="";
    }
}
