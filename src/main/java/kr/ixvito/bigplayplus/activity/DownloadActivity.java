/*
 * Shows the download list in a RecyclerView and keeps it in step with a download service through
 * in-app broadcasts. On resume with a network connection, it registers a receiver and broadcasts
 * "get_download_list". The service answers with "insert_list", which builds the adapter and
 * publishes it in the static tempDownloadAdapter so the static downloadActHandler can push
 * per-item progress into it. Buy-action replies either play a file or start a download with a
 * "download_start" broadcast. onPause clears the static adapter, sends "dl_act_destroy" and
 * unregisters the receiver, so list updates only land while the activity is in the foreground.
 */
package kr.ixvito.bigplayplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.zenbevio.UnityCommon;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.adapter.DownloadAdapter;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.common.VrIntroDialog;
import kr.ixvito.bigplayplus.download.DownloadData;
import kr.ixvito.bigplayplus.download.ProgressObj;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.api.BuyActionApi;

import org.json.JSONObject;

public class DownloadActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {

    private RecyclerView rv_download;
    private LinearLayout layout_no_list;

    private LinearLayoutManager mLayoutManager;
    private DownloadAdapter mDownloadAdapter;
    private BuyActionApi mBuyActionApi;
    private DlActivityReceiver mDlActivityReceiver;
    /**
     * Static copy of the live adapter, read by downloadActHandler. It is set only at the end of
     * initListView and cleared in onCreate, onPause and onDestroy, so progress messages that
     * arrive outside that window are dropped by the first null check.
     */
    private static DownloadAdapter tempDownloadAdapter;

    /**
     * Each ProgressObj message names one file by vf_idx and either marks it paused or carries its
     * new progress and downloaded byte count.
     */
    public static Handler downloadActHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (tempDownloadAdapter == null) {
                return;
            }

            ProgressObj progressObj = (ProgressObj) msg.obj;

            if (progressObj == null) {
                return;
            }

            int set_progress = progressObj.set_progress;
            long temp_dl_size = progressObj.temp_dl_size;
            String vf_idx = progressObj.vf_idx;

            int length;

            ArrayList<DownloadData> dlDataList = tempDownloadAdapter.getDlDataList();
            if (dlDataList == null) {
                return;
            }

            DownloadData downloadData = null;
            length = dlDataList.size();

            int searchIdx = 0;

            // Linear search by vf_idx where the first match wins; searchIdx is the adapter
            // position later passed to notifyItemChanged.
            for (int i = 0; i < length; i++) {
                DownloadData dlData = dlDataList.get(i);
                if (dlData.vf_idx.equals(vf_idx)) {
                    downloadData = dlData;
                    searchIdx = i;
                    break;
                }
            }

            if (downloadData == null) {
                return;
            }

            // A pause re-enables every row, because while a download runs initView and
            // setDownloadStart leave only that row enabled; many rows change, so the whole list is
            // redrawn.
            if (progressObj.pauseState) {

                for (int i = 0; i < length; i++) {
                    dlDataList.get(i).mEnable = true;
                }

                downloadData.dl_state = "dl_pause";
                tempDownloadAdapter.notifyDataSetChanged();
            } else {

                // The progress path touches only the matching row: the adapter's shared
                // ProgressData object is filled and passed as the change payload for that one
                // position.
                downloadData.progress = set_progress;
                downloadData.dl_size = Util.getTotalSize(temp_dl_size);

                DownloadAdapter.ProgressData data = tempDownloadAdapter.getProgressData();
                data.downloadData = downloadData;

                tempDownloadAdapter.notifyItemChanged(searchIdx, data);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // Drops an adapter left by an earlier instance so the handler writes nothing until this
        // instance's insert_list arrives.
        tempDownloadAdapter = null;
        initDrawerLayout();
        initApi();
        initActivityFinishReceiver();
        initBtnLocalVr();
        MLog.d(TAG, "onCreate");
    }

    @Override
    protected void onResume() {
        App.mMenuIndex = Const.DOWNLOAD;

        // 넷사용 안되는 화면처리
        ImageView iv_no_wifi = (ImageView) findViewById(R.id.iv_no_wifi);

        // Without a network the no-wifi image shows and no receiver is registered, so
        // mDlActivityReceiver stays null and onPause skips unregistering.
        if (Util.getNetworkConnect(this)) {
            iv_no_wifi.setVisibility(View.GONE);
            mDlActivityReceiver = new DlActivityReceiver();
            IntentFilter dlActivityFilter = new IntentFilter("kr.ixvito.bigplayplus.DownloadActivity");
            // On Android 13 and later, RECEIVER_NOT_EXPORTED keeps this receiver from getting
            // broadcasts sent by other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mDlActivityReceiver, dlActivityFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mDlActivityReceiver, dlActivityFilter);
            }

            Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadService");
            // setPackage limits the broadcast to receivers in this app's own package.
            intent.setPackage(getPackageName());

            intent.putExtra("get_download_list", true);
            sendBroadcast(intent);
        } else {
            iv_no_wifi.setVisibility(View.VISIBLE);
        }

        super.onResume();
        MLog.d(TAG, "onResume");
        setMenuCheck(Const.DOWNLOAD);
        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();
        vmIdxCheck();
    }

    private void init(ArrayList<DownloadData> dlDataList) {
        initView(dlDataList);
    }

    /**
     * Enable rule: if any item is in "dl_progress", only those items are enabled and all others
     * are disabled; otherwise every item is enabled. For example, states dl_progress and dl_pause
     * give mEnable true and false, while dl_pause alone gives true.
     */
    private void initView(ArrayList<DownloadData> dlDataList) {
        rv_download = (RecyclerView) findViewById(R.id.rv_download);

        boolean enableCheck = true;

        int length = dlDataList.size();

        for (int i = 0; i < length; i++) {
            DownloadData dlData = dlDataList.get(i);

            // dl_state must be non-null here, since equals is called on it.
            if (dlData.dl_state.equals("dl_progress")) {
                enableCheck = false;
                break;
            }
        }

        if (enableCheck) {
            for (int i = 0; i < length; i++) {
                DownloadData dlData = dlDataList.get(i);
                dlData.mEnable = true;
                progressCheck(dlData);
            }
        } else {
            for (int i = 0; i < length; i++) {
                DownloadData dlData = dlDataList.get(i);

                if (dlData.dl_state.equals("dl_progress")) {
                    dlData.mEnable = true;
                } else {
                    dlData.mEnable = false;
                }

                progressCheck(dlData);
            }
        }

        initListView(dlDataList);
    }

    private void initBtnLocalVr() {
        Button btn_local_vr = (Button) findViewById(R.id.btn_local_vr);
        btn_local_vr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Util.gyroSensorCheck(DownloadActivity.this) == false) {
                    return;
                }

                showVrPopUp();
            }
        });
    }

    /**
     * Each insert_list builds a fresh adapter in place of any earlier one; tempDownloadAdapter is
     * assigned last, so the handler only sees a filled list.
     */
    private void initListView(ArrayList<DownloadData> dlDataList) {
        setRecyclerViewLayoutManager();

        mDownloadAdapter = new DownloadAdapter(this);
        rv_download.setAdapter(mDownloadAdapter);
        MLog.d(TAG, "dlDataList : " + dlDataList);

        mDownloadAdapter.initItemList(dlDataList);
        mDownloadAdapter.notifyDataSetChanged();

        tempDownloadAdapter = mDownloadAdapter;
    }

    /**
     * layout_no_list is first assigned in insertList, so this needs a list to have arrived first.
     */
    public void setLayoutNoList(int visibility) {
        layout_no_list.setVisibility(visibility);
    }

    @Override
    public void getNetworkData(JSONObject jsonObject, String apiName, BaseObj baseObj, String code, String msg) {

        // Only buy_action.php replies are handled; replies for other API names are ignored.
        if ("buy_action.php".equals(apiName)) {
            setBuyActionApi(jsonObject, baseObj, code, msg);
        }

    }

    /**
     * Keeps the scroll position across the layout manager swap: it reads the first fully visible
     * item from the old manager, installs a new one and scrolls back. On the first call there is
     * no manager, so the position is 0.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;
        if (rv_download.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_download.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManager = new LinearLayoutManager(this);
        rv_download.setLayoutManager(mLayoutManager);
        rv_download.scrollToPosition(scrollPosition);
    }

    private void showVrPopUp() {
        final VrIntroDialog dlg = new VrIntroDialog(this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                UnityCommon common = new UnityCommon(DownloadActivity.this);
                common.nativeVRIn(3);
            }
        });
        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Fills the progress percent and both size strings from the stored byte counts. It returns
     * early, leaving progress unchanged, when dl_file_size is null or empty. Both counts must
     * parse as long.
     */
    private void progressCheck(DownloadData dlData) {

        if ((dlData.dl_file_size == null) || (dlData.dl_file_size.equals(""))) {
            return;
        }

        //다운로드된 용량
        float temp_dl_file_size = Long.parseLong(dlData.dl_file_size);

        //동영상 파일 전체용량
        float vf_size = Long.parseLong(dlData.vf_size);

        // The division is done in float before scaling, so a partial amount isn't lost to integer
        // division. For example, 250 of 1000 gives 100 × 0.25 = 25.0, and the int cast then
        // truncates, so 33.9 becomes 33.
        float temp = (100 * (temp_dl_file_size / vf_size));

        dlData.progress = (int) temp;

        dlData.string_size = Util.getTotalSize(vf_size);
        dlData.dl_size = Util.getTotalSize(temp_dl_file_size);
    }

    /**
     * Works in two passes. The first pass finds the requested item and checks storage against its
     * vf_size; if storage is full, a popup shows and nothing starts. The second pass disables
     * every row except the requested one, which becomes dl_progress with the reply's URL, and then
     * the service is told to start.
     */
    private void setDownloadStart(BuyActionApi.RespBuyAction respBuyAction, BuyActionApi.ReqBuyAction reqBuyAction) {
        ArrayList<DownloadData> dlDataList = mDownloadAdapter.getDlDataList();

        int length = dlDataList.size();
        boolean memoryFullCheck = false;

        for (int i = 0; i < length; i++) {
            DownloadData dlData = dlDataList.get(i);

            if (dlData.vf_idx.equals(reqBuyAction.vf_idx)) {

                if (Util.checkMemoryFull(dlData.vf_size)) {
                    memoryFullCheck = true;
                }
                break;
            }
        }

        if (memoryFullCheck) {
            Util.defaultPopup(DownloadActivity.this, getString(R.string.memory_full));

            return;
        }

        // Stays empty when no row has reqBuyAction.vf_idx.
        String vfIdx = "";

        for (int i = 0; i < length; i++) {
            DownloadData dlData = dlDataList.get(i);
            dlData.mEnable = false;

            if (dlData.vf_idx.equals(reqBuyAction.vf_idx)) {
                dlData.mEnable = true;
                dlData.dl_state = "dl_progress";
                dlData.vf_url = respBuyAction.vf_url;

                vfIdx = reqBuyAction.vf_idx;
            }
        }

        Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadService");
        intent.setPackage(getPackageName());
        intent.putExtra("download_start", true);
        intent.putExtra("vf_idx", vfIdx);
        intent.putExtra("vf_url", respBuyAction.vf_url);
        intent.putExtra("vv_thumb", reqBuyAction.vv_thumb);

        sendBroadcast(intent);

        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches on the request's state: 1 plays the returned URL, 2 starts a download, and any
     * other value does nothing. A null parsed reply shows the network popup with the given code
     * and msg. baseObj has to be a ReqBuyAction for the cast to succeed.
     */
    private void setBuyActionApi(JSONObject jsonObject, BaseObj baseObj, String code, String msg) {
        BuyActionApi.RespBuyAction respBuyAction = mBuyActionApi.getData(jsonObject);
        BuyActionApi.ReqBuyAction reqBuyAction = (BuyActionApi.ReqBuyAction) baseObj;

        if (respBuyAction != null) {
            if (reqBuyAction.state == 1) { // 보기버튼
                Util.mediaPlay(this, respBuyAction.vf_url);
            }
            else if(reqBuyAction.state == 2) { // 다운로드 버튼
                setDownloadStart(respBuyAction, reqBuyAction);
            }
        } else {
            showNetworkPopup(code, msg);
        }
    }

    private void initApi() {
        mBuyActionApi = new BuyActionApi(this);
    }

    @Override
    protected void onPause() {
        // The static adapter is cleared first so the handler stops writing. The service is then
        // told the list is gone, and the receiver is unregistered last.
        super.onPause();
        overridePendingTransition(0, 0);
        MLog.d(TAG, "onPause");
        tempDownloadAdapter = null;

        Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadService");
        intent.setPackage(getPackageName());
        intent.putExtra("dl_act_destroy", true);

        sendBroadcast(intent);

        if (mDlActivityReceiver != null) {
            unregisterReceiver(mDlActivityReceiver);
            mDlActivityReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        MLog.d(TAG, "onDestroy()");
        tempDownloadAdapter = null;
        serviceFinishCheck();
        destroyActivityFinishReceiver();

        if (mBuyActionApi != null) {
            mBuyActionApi.stopNetworkThread();
        }

        super.onDestroy();
    }

    public BuyActionApi getBuyActionApi() {
        return mBuyActionApi;
    }

    /**
     * The activity passes itself to BuyActionApi as its NetworkInterface, so the reply comes back
     * through getNetworkData under buy_action.php.
     */
    public void startBuyActionApi(BuyActionApi.ReqBuyAction reqBuyAction) {
        mBuyActionApi.start(reqBuyAction, true);
    }

    @Override
    public void onBackPressed() {
        // Opens the storage screen before the default back handling closes this one.
        startMyStorageActivity();

        super.onBackPressed();
    }

    /**
     * Each service intent carries boolean flags, checked in the fixed order insert_list,
     * download_end, dl_state_update, dl_btn_enable_check. Only the first flag that is true is
     * acted on.
     */
    public class DlActivityReceiver extends BroadcastReceiver {

        /**
         * Pairs a found item with its list position; returned by getTempData.
         */
        public class TempData {
            public int idx;
            public DownloadData dlData;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            
            boolean insertList = intent.getBooleanExtra("insert_list", false);            
            boolean downloadEnd = intent.getBooleanExtra("download_end", false);            
            boolean dlState = intent.getBooleanExtra("dl_state_update", false);            
            boolean dlBtnEnableCheck = intent.getBooleanExtra("dl_btn_enable_check", false);            
            String vfIdx = intent.getStringExtra("vf_idx");            

            if (insertList) {
                insertList(intent);
            }
            else if(downloadEnd) {
                downloadEnd(vfIdx);
            } else if (dlState) {
                dlStateUpdate(intent, vfIdx);
            } else if (dlBtnEnableCheck) {
                dlBtnEnableCheck();
            }
            
        }

        private void insertList(Intent intent) {
            MLog.d(TAG, "insertList");

            layout_no_list = (LinearLayout) findViewById(R.id.layout_no_list);

            // Each item's size string is filled from vf_size, parsed as a float, before the list
            // is built.
            ArrayList<DownloadData> dlDataList = intent.getParcelableArrayListExtra("mDlDataList");
            int length = dlDataList.size();

            if (length > 0) {

                for (int i = 0; i < length; i++) {
                    DownloadData dlData = dlDataList.get(i);
                    dlData.string_size = Util.getTotalSize(Float.parseFloat(dlData.vf_size));
                }

                layout_no_list.setVisibility(View.GONE);
                init(dlDataList);

            } else {
                // For an empty list, the no-list layout shows and any existing adapter is given an
                // empty list so old rows disappear.
                layout_no_list.setVisibility(View.VISIBLE);

                if (mDownloadAdapter != null) {
                    ArrayList<DownloadData> downloadDataList = new ArrayList<>();
                    mDownloadAdapter.initItemList(downloadDataList);
                    mDownloadAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * For a finished file, its row is removed, the no-list layout shows once the last row is
         * gone, and the service gets "next_download" for that vf_idx. An unknown vf_idx changes
         * nothing and sends nothing.
         */
        private void downloadEnd(String vfIdx) {
            TempData tempData = getTempData(vfIdx);

            if (tempData != null) {
                mDownloadAdapter.notifyItemRemoved(tempData.idx); // 다운로드 엔드 완료했으면 해당 리스트 지움
                mDownloadAdapter.getDlDataList().remove(tempData.idx); // 다운로드 엔드 완료했으면 해당 리스트 지움
                mDownloadAdapter.notifyDataSetChanged();

                if (mDownloadAdapter.getDlDataList().size() == 0) {  // 다운로드 목록에 개수에따라 노출 (없음UI)
                    layout_no_list.setVisibility(View.VISIBLE);
                }

                Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadService");
                intent.setPackage(getPackageName());
                intent.putExtra("next_download", true);
                intent.putExtra("vf_idx", vfIdx);
                sendBroadcast(intent);
            }            
        }
        
        /**
         * Copies the dl_state extra onto the matching row, re-enables that row and redraws only
         * its position.
         */
        private void dlStateUpdate(Intent intent, String vfIdx) {
            String dlState = intent.getStringExtra("dl_state");
            TempData tempData = getTempData(vfIdx);

            if (tempData != null) {
                tempData.dlData.dl_state = dlState;
                tempData.dlData.mEnable = true;
                mDownloadAdapter.notifyItemChanged(tempData.idx);
            }            
        }
        
        /**
         * Enables every row only when none is enabled. For example, all false becomes all true,
         * while a list with one enabled row is left unchanged.
         */
        private void dlBtnEnableCheck() {
            ArrayList<DownloadData> dlDataList = mDownloadAdapter.getDlDataList();

            int length = dlDataList.size();
            boolean customEnableCheck = false;

            for (int i = 0; i < length; i++) {
                DownloadData dlData = dlDataList.get(i);

                if (dlData.mEnable) {
                    customEnableCheck = true;
                    break;
                }
            }

            if (customEnableCheck == false) {
                for (int i = 0; i < length; i++) {
                    dlDataList.get(i).mEnable = true;
                }

                mDownloadAdapter.notifyDataSetChanged();
            }            
        }
        
        /**
         * Returns the first row whose vf_idx matches, with its position, or null if there is none.
         * mDownloadAdapter must already exist.
         */
        private TempData getTempData(String vfIdx) {
            TempData tempData = null;

            int length;
            
            ArrayList<DownloadData> dlDataList = mDownloadAdapter.getDlDataList();
            length = dlDataList.size();

            for (int i = 0; i < length; i++) {
                DownloadData dlData = dlDataList.get(i);

                if (dlData.vf_idx.equals(vfIdx)) {
                    tempData = new TempData();
                    tempData.dlData = dlData;
                    tempData.idx = i;
                    break;
                }
            }

            return tempData;
        }
    }
}
