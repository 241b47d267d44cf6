/*
 * Runs the settings screen: it shows login state and toggles for keeping the login, the
 * data-network warning and push notifications. Each toggle is drawn by setOnOff as an on or off
 * image. Local toggles read and write the mPref preferences directly. Push status goes through
 * PushApi: each request's reply comes back through getNetworkData, which passes "comm.php" replies
 * to setPushApi. setPushApi then redraws the push toggle and updates mPushState. onClickSetting
 * handles the taps for all buttons.
 */
package kr.ixvito.bigplayplus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.api.PushApi;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements NetworkCommonData.NetworkInterface
{
    // Custom Objects.
    private PushApi mPushApi;
    /**
     * Holds the last push status confirmed by a server reply, and decides whether the next push
     * tap asks to turn push on or off. It is false until the first reply arrives.
     */
    private boolean mPushState;
    // Rsources.
    private TextView tv_login_state;
    private ImageView iv_notice;
    private ImageButton ib_sub_login, ib_login_maintain,
                        ib_network_use_noti, ib_push;
    private TextView tv_storage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        init();

        // It is paired with destroyActivityFinishReceiver in onDestroy.
        initActivityFinishReceiver();
    }

    private void init() {
        initData();
        initView();
        // initData must run before initView, because initView already calls mPushApi.start.
        initDrawerLayout();
    }

    private void initData() {
        mPushApi = new PushApi(this);
        mPushState = false;
    }

    private void initView()
    {
        tv_login_state      = (TextView) findViewById(R.id.tv_login_state);
        ib_sub_login        = (ImageButton) findViewById(R.id.ib_sub_login);
        ib_login_maintain   = (ImageButton) findViewById(R.id.ib_login_maintain);
        ib_network_use_noti = (ImageButton) findViewById(R.id.ib_network_use_noti);
        ib_push             = (ImageButton) findViewById(R.id.ib_push);
        iv_notice           = (ImageView) findViewById(R.id.iv_notice);
        tv_storage          = (TextView) findViewById(R.id.tv_storage);

        // ### 남은 공간 표시하기.
        long remain_space = Long.parseLong(Util.getAvailableMemorySize());
        tv_storage.setText(Util.getTotalSize(remain_space));

        String vm_idx = mPref.getString("vm_idx");
        // A missing or empty vm_idx means logged out. In that case the login-maintain button is
        // not touched and keeps its layout image.
        if(vm_idx == null || vm_idx.equals("")) {
            tv_login_state.setText("");
            ib_sub_login.setImageResource(R.drawable.btn_setting_login);
        }
        else {
            boolean login_maintain = mPref.getBoolean("login_maintain");
            setOnOff(ib_login_maintain, login_maintain);

            String saveIdValue = mPref.getString("saveIdValue");
            tv_login_state.setText(saveIdValue);
            ib_sub_login.setImageResource(R.drawable.btn_setting_logout);
        }

        boolean network_use_noti = mPref.getBoolean("network_use_noti");
        setOnOff(ib_network_use_noti, network_use_noti);

        // This first request's reply arrives later in getNetworkData, which sets the push toggle.
        // Until then the toggle shows the layout's image.
        mPushApi.start(false, false, true);
    }

    public void onClickSetting(View v)
    {
        switch(v.getId())
        {
            case R.id.ib_sub_login : // 로그인/로그아웃.
                String vm_idx = mPref.getString("vm_idx");
                if(vm_idx == null || vm_idx.equals(""))
                {
                    // When logged out, this opens the login screen with the "setting" extra. The
                    // result comes back under Const.RESULT_LOGIN.
                    Intent intent = new Intent(this, LoginWebActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("setting", true);
                    startActivityForResult(intent, Const.RESULT_LOGIN);
                    overridePendingTransition(0, 0);
                }
                else
                {
                    // These inherited views are switched to their logged-out look, mirroring what
                    // loginRefresh does for a login.
                    tv_id.setText("");
                    layout_logout.setVisibility(RelativeLayout.GONE);
                    ib_login.setVisibility(ImageButton.VISIBLE);

                    String saveIdYNValue = mPref.getString("saveIdYN");
                    // The saved ID survives logout only when saveIdYN is exactly "Y". Missing or
                    // any other value clears it. Login maintain is always reset to false.
                    if("Y".equals(saveIdYNValue) == false) {
                        mPref.setString("saveIdValue", "");
                    }

                    mPref.setString("vm_idx", "");
                    mPref.setBoolean("login_maintain", false);
                    setOnOff(ib_login_maintain, false);
                    tv_login_state.setText("");
                    ib_sub_login.setImageResource(R.drawable.btn_setting_login);

                    String logoutStr = getString(R.string.logout_complete);
                    showToast(logoutStr);
                }
                break;
            case R.id.ib_login_maintain : //로그인 유지.
                vm_idx = mPref.getString("vm_idx");
                // While logged out the tap does nothing; return rather than break ends the handler
                // at once.
                if(vm_idx == null || vm_idx.equals(""))
                    return;
                // Flips the stored value, for example stored true becomes false, and then redraws
                // the button to match.
                boolean loginMaintain = !mPref.getBoolean("login_maintain");
                mPref.setBoolean("login_maintain", loginMaintain);
                setOnOff(ib_login_maintain, loginMaintain);
                break;
            case R.id.ib_network_use_noti :
                boolean networkUseNoti = mPref.getBoolean("network_use_noti");
                if(networkUseNoti) {
                    // Turning the warning off needs confirmation, but turning it on is immediate.
                    // OK stores false. Cancel, back, or closing the dialog another way redraws the
                    // button as on, since the stored value is still true. After OK the stored
                    // false makes the dismiss listener do nothing.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.alert))
                            .setMessage(getString(R.string.data_network_use))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mPref.setBoolean("network_use_noti", false);
                                    setOnOff(ib_network_use_noti, false);
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    setOnOff(ib_network_use_noti, true);
                                    dialogInterface.dismiss();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    if(mPref.getBoolean("network_use_noti")) {
                                        setOnOff(ib_network_use_noti, true);
                                    }
                                }
                            }).create().show();
                } else {
                    mPref.setBoolean("network_use_noti", true);
                    setOnOff(ib_network_use_noti, true);
                }
                break;
            case R.id.ib_push :
                // The tap only sends a request and does not flip anything locally. The image and
                // mPushState change only when setPushApi handles the reply.
                if(!mPushState) {
                    mPushApi.start(true, true, true);
                } else {
                    mPushApi.start(true, false, true);
                }
                break;
            case R.id.layout_noti :
                Intent noti_intent = new Intent(this, NotiWebActivity.class);
                startActivity(noti_intent);
                break;
        }
    }

    /**
     * Redraws the logged-in look from the stored saveIdValue and login_maintain, in both the
     * inherited views and this screen's own views.
     */
    public void loginRefresh() {
        String saveIdValue = mPref.getString("saveIdValue");

        layout_logout.setVisibility(RelativeLayout.VISIBLE);
        ib_login.setVisibility(ImageButton.GONE);

        tv_id.setText(saveIdValue);

        tv_login_state.setText(saveIdValue);
        ib_sub_login.setImageResource(R.drawable.btn_setting_logout);

        boolean login_maintain = mPref.getBoolean("login_maintain");
        setOnOff(ib_login_maintain, login_maintain);
    }

    @Override
    protected void onResume()
    {
        // Each time the screen returns, the preferences screen is recorded as the current menu.
        // The menu check and login layout are then refreshed.
        App.mMenuIndex = Const.PREFERENCES;
        super.onResume();
        setMenuCheck(Const.PREFERENCES);
        setLoginStateLayout();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    ///////////////////////////////////////////////////////////
    // Network Methods
    ///////////////////////////////////////////////////////////
    @Override
    public void getNetworkData(JSONObject jsonObject, String apiName, BaseObj childObj, String errorCode, String msg) {
        // Only "comm.php" replies are handled; replies from any other API are ignored.
        if("comm.php".equals(apiName)) {
            setPushApi(jsonObject, childObj, errorCode, msg);
        }
    }
    private void setPushApi(JSONObject jsonObject, BaseObj childObj, String errorCode, String msg) {
        if(jsonObject != null)
        {
            // The cast relies on every "comm.php" reply carrying a PushApi.ReqPush.
            PushApi.ReqPush reqPush = (PushApi.ReqPush) childObj;
            // For a status query, the status is parsed from the reply body. For any other flag,
            // the reply is taken as success, and the status asked for in the request's pushStatus
            // field is shown. Only "Y" counts as on; null or any other value counts as off.
            if(reqPush.flag.equals("getPushStatus")) {
                mPushApi.getData(jsonObject, false);
                if("Y".equals(mPushApi.getPushStatus()))
                {
                    setOnOff(ib_push, true);
                    mPushState = true;
                }
                else
                {
                    setOnOff(ib_push, false);
                    mPushState = false;
                }
            } else {
                if("Y".equals(reqPush.pushStatus)) {
                    setOnOff(ib_push, true);
                    mPushState = true;
                } else {
                    setOnOff(ib_push, false);
                    mPushState = false;
                }
            }
        }
        else
        {
            // A null jsonObject means the request failed. The toggle and mPushState keep their
            // previous values and a network popup is shown.
            showNetworkPopup(errorCode, msg);
        }

        // The notice icon is refreshed after every "comm.php" reply, whether or not it succeeded.
        int mVisible = ("Y".equals(App.getNotice())) ? View.VISIBLE : View.GONE;
        iv_notice.setVisibility(mVisible);
    }

    ///////////////////////////////////////////////////////////
    // Set on off drawalbe.
    ///////////////////////////////////////////////////////////
    private void setOnOff(ImageView iv, boolean onOff) {
        // For example, passing true shows btn_setting_on and false shows btn_setting_off.
        int drawableId = (onOff) ? R.drawable.btn_setting_on : R.drawable.btn_setting_off;
        iv.setImageResource(drawableId);
    }

    @Override
    public void onBackPressed() {
        // Back opens the storage screen first, then the default handling closes this one.
        startMyStorageActivity();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // The base-class checks run before the finish receiver is unregistered and the activity is
        // torn down.
        serviceFinishCheck();
        destroyActivityFinishReceiver();
        super.onDestroy();
    }
}
