/*
 * Shows the videos stored on the device as a paged list and lets the user sort, refresh and play
 * them. The list is filled from VideoPluginManager's cached list in pages of ten: setPage
 * broadcasts a get_list request to the StorageService action, StorageActivityReceiver copies the
 * slice named by an insert_list broadcast into the adapter, and setListData then asks for the next
 * page while the shown count is below getTotalSize. Sorting and pull-to-refresh restart
 * StorageService with a MediaStore sort column, and are refused until the cache holds every row.
 * PushApi and DrmCheckApi replies come back through getNetworkData, which routes them by API
 * title.
 */
package kr.ixvito.bigplayplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calveren.videoplugin.VideoPluginManager;
import com.calveren.videoplugin.dto.VideoInfoDto;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

import jp.zenbevio.UnityCommon;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.adapter.MyStorageAdapter;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.EventDialog;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.MyProgressDialog;
import kr.ixvito.bigplayplus.common.StorageService;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.common.VrIntroDialog;
import kr.ixvito.bigplayplus.download.DownloadService;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.api.DrmCheckApi;
import kr.ixvito.bigplayplus.network.api.PushApi;
import kr.ixvito.bigplayplus.web.CustomWebChromeClient;
import kr.ixvito.bigplayplus.web.CustomWebViewClient;
import kr.ixvito.bigplayplus.web.JsConnect;

import org.json.JSONObject;

public class MyStorageActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {
    private MyStorageAdapter mMyStorageAdapter;
    private LinearLayoutManager mLayoutManager;
    private PushApi mPushApi;
    /**
     * Taken from the adapter in initListView; setListData appends to it and then notifies the
     * adapter, and its size is the start index of the next page.
     */
    private ArrayList<VideoInfoDto> mMyStorageDataList;
    /**
     * Holds one of the sort codes below; starts as TIME_SORT and is turned into a MediaStore
     * column by getDBSortOrder.
     */
    private String mOrderBy;
    /**
     * True only until the first onResume, so setListView skips the resume that directly follows
     * onCreate, when initListView has already loaded or requested the list.
     */
    private boolean mInitState;
    /**
     * Read from the launching intent; when true, setPushApi opens InformationActivity with mIntro
     * once the push reply arrives.
     */
    private boolean mLoadingIntro;
    /**
     * Set when a storage_finish broadcast closes this screen; onDestroy then skips
     * serviceFinishCheck.
     */
    private boolean mNotServiceFinishCheck;

    /**
     * Sort codes, compared by string equality in sortLayoutGone and getDBSortOrder.
     */
    private final String NAME_SORT = "1";
    private final String TIME_SORT = "2";
    private final String SIZE_SORT = "3";

    /**
     * Set on the first back press and cleared 2000 ms later by closeAppHandler; a second press
     * while it is set closes the app.
     */
    private boolean mBackPressedOnce = false;

    private RecyclerView rv_my_storage;
    private StorageActivityReceiver mStorageActivityReceiver;
    private LinearLayout layout_no_list;
    private WebView wv_event;

    private UnityCommon mUnityCommon;
    private SwipeRefreshLayout layout_swipe_refresh;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_storage);
        // Routes the launch intent through onNewIntent, so a go_url extra is opened the same way
        // on first launch as on a later delivery.
        onNewIntent(getIntent());

        MLog.d(TAG, "onCreate");
        // init creates mUnityCommon and the views that the VR button handler and the receiver
        // callbacks rely on, so it runs before initBtnLocalVr.
        init();

        mLoadingIntro = getIntent().getBooleanExtra("mLoadingIntro", false);
        initBtnLocalVr();

        mPushApi = new PushApi(this);
        // The push reply is handled in getNetworkData under the comm.php title, through
        // setPushApi.
        mPushApi.start(false, false, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes startBrowser and later getIntent calls read the new intent instead of
        // the one the activity was created with.
        setIntent(intent);
        startBrowser();
    }

    @Override
    protected void onResume() {
        // Assigned ahead of super.onResume so the menu index is already MY_STORAGE while the base
        // resume runs.
        App.mMenuIndex = Const.MY_STORAGE;
        super.onResume();
        MLog.d(TAG, "onResume");
        // On later resumes, requests the next page if VideoPluginManager now reports more rows
        // than the list shows.
        setListView();
        setLoginStateLayout();
        setMenuCheck(Const.MY_STORAGE);
        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();
    }

    @Override
    protected void onPause() {
        // Broadcasts storage_finish to the StorageService action whenever this screen leaves the
        // foreground.
        Intent intent = new Intent("kr.ixvito.bigplayplus.StorageService");
        intent.putExtra("storage_finish", true);
        sendBroadcast(intent);
        super.onPause();
    }

    /**
     * Order matters: initView looks up the views that initListView and initSwipeRefresh use, and
     * initData creates mUnityCommon before initListView hands it to the adapter. The startService
     * call here launches DownloadService, not StorageService.
     */
    private void init() {
        initData();
        initView();
        initDrawerLayout();
        startService();
        initListView();
        initSortLayout();
        initSwipeRefresh();
    }

    private void initData() {
        mUnityCommon = new UnityCommon(this);
        mOrderBy = TIME_SORT;
        mInitState = true;
        mNotServiceFinishCheck = false;
    }

    private void initView() {
        rv_my_storage = (RecyclerView) findViewById(R.id.rv_my_storage);
        layout_no_list = (LinearLayout) findViewById(R.id.layout_no_list);
        layout_swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.layout_swipe_refresh);
    }

    private void startBrowser() {
        String browser = getIntent().getStringExtra("go_url");
        if (browser != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browser));
            startActivity(intent);
            // Opened once: a recreated activity gets the same intent back.
            getIntent().removeExtra("go_url");
        }
    }

    private void initSwipeRefresh() {
        layout_swipe_refresh.setColorSchemeColors(Color.parseColor("#58be17"));
        layout_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; any reload shows the progress dialog from
                // restartStorageService instead.
                layout_swipe_refresh.setRefreshing(false);
                restartStorageService();
            }
        });
    }

    /**
     * Reloads the list in the current sort order by restarting StorageService with refresh_list
     * and the MediaStore sort column. It does nothing while the cache is empty or still filling
     * (getTotalSize 0, or larger than getList().size()), so a refresh can't interrupt the initial
     * load; for example a total of 40 with 30 cached returns at once.
     */
    private void restartStorageService() {
        VideoPluginManager videoPluginManager = VideoPluginManager.getInstance(getApplicationContext());
        int dbTotalSize = videoPluginManager.getTotalSize();
        int listSize = videoPluginManager.getList().size();
        if (dbTotalSize == 0 || dbTotalSize > listSize) {
            return;
        }

        stopService(new Intent(this, StorageService.class));
        showStorageProgress();

        Intent intent = new Intent(this, StorageService.class);
        intent.putExtra("refresh_list", true);
        intent.putExtra("sort_order", getDBSortOrder(mOrderBy));
        startService(intent);

    }

    private void initBtnLocalVr() {
        Button btn_local_vr = (Button) findViewById(R.id.btn_local_vr);
        btn_local_vr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The VR prompt appears only when Util.gyroSensorCheck passes; otherwise the tap
                // does nothing here.
                if (Util.gyroSensorCheck(MyStorageActivity.this)) {
                    showVrPopUp();
                }
            }
        });
    }

    private void showVrPopUp() {
        VrIntroDialog dlg = new VrIntroDialog(MyStorageActivity.this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                mUnityCommon.nativeVRIn(1);
            }
        });

        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Binds the adapter and registers the receiver for StorageActivity broadcasts. It then either
     * shows the cached list directly or, if the cache is empty or incomplete (getList().size()
     * differs from getTotalSize), shows the progress dialog and starts StorageService with
     * init_list to build it.
     */
    private void initListView() {
        setRecyclerViewLayoutManager();
        mMyStorageAdapter = new MyStorageAdapter(this,mUnityCommon);
        rv_my_storage.setAdapter(mMyStorageAdapter);
        mMyStorageDataList = mMyStorageAdapter.getMyStorageDataArray();

        mStorageActivityReceiver = new StorageActivityReceiver();
        // Registered here and unregistered only in onDestroy, so service broadcasts are still
        // received while the screen is paused.
        registerReceiver(mStorageActivityReceiver, new IntentFilter("kr.ixvito.bigplayplus.StorageActivity"));

        VideoPluginManager videoPluginManager = VideoPluginManager.getInstance(getApplicationContext());
        int dbTotalSize = videoPluginManager.getTotalSize();
        if (dbTotalSize <= 0 || videoPluginManager.getList().size() != dbTotalSize) {
            showStorageProgress();

            Intent intent = new Intent(this, StorageService.class);
            intent.putExtra("init_list", true);
            startService(intent);

        } else {
            mMyStorageAdapter.initItemList(videoPluginManager.getList());
            mMyStorageAdapter.notifyDataSetChanged();
        }
    }

    private void setListView() {
        if (mInitState) {
            mInitState = false;
        } else {
            VideoPluginManager videoPluginManager = VideoPluginManager.getInstance(getApplicationContext());

            // setPage works out the missing slice from the current list size.
            if (videoPluginManager.getTotalSize() > mMyStorageDataList.size()) {
                setPage();
            }
        }
    }

    /**
     * Appends one page, then requests the next while getTotalSize exceeds the rows held, so
     * insert_list replies chain until the list is complete: with a total of 25, slices 0–10, 10–20
     * and 20–25 are requested in turn.
     */
    private void setListData(ArrayList<VideoInfoDto> list) {
        MLog.d(TAG,"setListData");
        mMyStorageDataList.addAll(list);
        mMyStorageAdapter.notifyDataSetChanged();

        VideoPluginManager videoPluginManager = VideoPluginManager.getInstance(getApplicationContext());
        if (videoPluginManager.getTotalSize() > mMyStorageDataList.size()) {
            setPage();
        }
    }

    /**
     * Requests the next slice of at most ten rows, starting at the current list size and capped at
     * the cached total. With 20 shown and a total of 25 it broadcasts start_idx 20 and max 25;
     * with 0 shown and 47 in total it sends 0 and 10. The rows are added when an insert_list
     * broadcast with those bounds reaches StorageActivityReceiver.
     */
    private void setPage() {
        // 이 값은 Database에 저장 되어 있는 전체 영상 개수
        VideoPluginManager videoPluginManager = VideoPluginManager.getInstance(getApplicationContext());
        int dbTotalSize = videoPluginManager.getTotalSize();

        int startIdx = mMyStorageDataList.size();
        int maxIdx = startIdx + 10;
        if (maxIdx > dbTotalSize) {
            maxIdx = dbTotalSize;
        }

        Intent intent = new Intent("kr.ixvito.bigplayplus.StorageService");
        intent.putExtra("get_list", true);
        intent.putExtra("start_idx", startIdx);
        intent.putExtra("max", maxIdx);
        sendBroadcast(intent);

    }

    /**
     * Replaces the layout manager while keeping the first fully visible item in view; on the first
     * call there is no manager yet, and the list starts at position 0.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (rv_my_storage.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_my_storage.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManager = new LinearLayoutManager(this);

        rv_my_storage.setLayoutManager(mLayoutManager);
        rv_my_storage.scrollToPosition(scrollPosition);
    }

    /**
     * With the drawer closed, back needs two presses within 2000 ms. The first shows a toast and
     * returns without calling super. The second stops DownloadService and finishes both this
     * activity and Unity's current activity. With the drawer open, or for other keys, the event
     * goes to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && drawer_layout != null) {
            if (drawer_layout.isDrawerOpen(layout_left_contents)) {

            } else {
                if (!mBackPressedOnce) {
                    if (!isFinishing()) {
                        showToast(getString(R.string.finish_check));
                    }
                    mBackPressedOnce = true;
                    closeAppHandler.sendEmptyMessageDelayed(0, 2000);
                    return false;
                }

                stopService();
                finish();

                if (UnityPlayer.currentActivity != null) {
                    UnityPlayer.currentActivity.finish();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("HandlerLeak")
    private Handler closeAppHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mBackPressedOnce = false;
            }
        }
    };

    /**
     * Starts DownloadService. This no-argument overload is separate from
     * Context.startService(Intent), which restartStorageService and initListView call for
     * StorageService.
     */
    private void startService() {
        MLog.d(TAG, "startService()");
        startService(new Intent(this, DownloadService.class));
    }

    private void stopService() {
        MLog.d(TAG, "stopService()");
        stopService(new Intent(this, DownloadService.class));
    }

    public void setLayoutNoList(int visibility) {
        layout_no_list.setVisibility(visibility);
    }

    /**
     * Ignores every sort tap while the cache is empty or still loading, showing a wait toast only
     * in the loading case (getTotalSize above 0). The title toggles the sort menu; the three sort
     * rows go to sortLayoutGone.
     */
    public void onClickSort(View v) {

        VideoPluginManager videoPluginManager = VideoPluginManager.getInstance(getApplicationContext());
        int dbTotalSize = videoPluginManager.getTotalSize();
        int listSize = videoPluginManager.getList().size();
        if (dbTotalSize == 0 || dbTotalSize > listSize) {
            if (dbTotalSize > 0) {
                showToast(getString(R.string.my_storage_loading_wait));
            }
            return;
        }

        switch (v.getId()) {
            case R.id.layout_title_click:
                if (mSortLayout.getVisibility() == View.GONE) {
                    setSortLayout(true);
                } else {
                    setSortLayout(false);
                }
                break;
            case R.id.layout_day_sort:
                sortLayoutGone(v.getId());
                break;
            case R.id.layout_name_sort:
                sortLayoutGone(v.getId());
                break;
            case R.id.layout_size_sort:
                sortLayoutGone(v.getId());
                break;
        }
    }

    /**
     * Closes the sort menu after 200 ms, then maps the tapped row to a sort code. A new order
     * moves the checkmark to that row and reloads the list through restartStorageService.
     */
    private void sortLayoutGone(final int view_id) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setSortLayout(false);
            }
        }, 200);


        String orderBy = "";
        if (view_id == R.id.layout_day_sort) {
            orderBy = TIME_SORT;
        } else if (view_id == R.id.layout_name_sort) {
            orderBy = NAME_SORT;
        } else if (view_id == R.id.layout_size_sort) {
            orderBy = SIZE_SORT;
        }

        // Re-selecting the active order returns before the checkmarks or the list are touched.
        if (orderBy.equals(mOrderBy)) {
            return;
        }

        mOrderBy = orderBy;
        iv_day_check.setVisibility(View.INVISIBLE);
        iv_name_check.setVisibility(View.INVISIBLE);
        iv_size_check.setVisibility(View.INVISIBLE);

        if (view_id == R.id.layout_day_sort) {
            iv_day_check.setVisibility(View.VISIBLE);
        } else if (view_id == R.id.layout_name_sort) {
            iv_name_check.setVisibility(View.VISIBLE);
        } else if (view_id == R.id.layout_size_sort) {
            iv_size_check.setVisibility(View.VISIBLE);
        }

        restartStorageService();
    }

    @Override
    protected void onDestroy() {
        MLog.d(TAG, "onDestroy");
        // serviceFinishCheck is skipped when a storage_finish broadcast made this screen finish.
        if (!mNotServiceFinishCheck) {
            serviceFinishCheck();
        }

        // The null check plus reset keeps the receiver from being unregistered twice.
        if (mStorageActivityReceiver != null) {
            unregisterReceiver(mStorageActivityReceiver);
            mStorageActivityReceiver = null;
        }

        if (mPushApi != null) {
            mPushApi.stopNetworkThread();
        }
        super.onDestroy();
    }

    /**
     * Only a successful RESULT_LOGIN carrying drm_check is acted on: it repeats the DRM check with
     * the title, size, player type and path from the returned intent.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case Const.RESULT_LOGIN:
                if (data.getBooleanExtra("drm_check", false)) {
                    boolean vr_player = data.getBooleanExtra("vr_player", false);
                    String vf_title = data.getStringExtra("vf_title");
                    String vf_size = data.getStringExtra("vf_size");
                    String path = data.getStringExtra("path");
                    startDrmCheckApi(this, vf_title, vf_size, vr_player, path);
                }
                break;
        }
    }

    /**
     * Fills the request with the stored vm_idx and the video fields, then sends it; setDrmCheck
     * handles the reply under the comm.php;drm title.
     */
    public void startDrmCheckApi(MyStorageActivity activity, String vf_title, String vf_size, boolean vr_player, String path) {
        DrmCheckApi drmCheckApi = new DrmCheckApi(activity);
        DrmCheckApi.ReqDrmCheck reqDrmCheck = drmCheckApi.getReqDrmCheck();

        reqDrmCheck.vm_idx = mPref.getString("vm_idx");
        reqDrmCheck.vf_title = vf_title;
        reqDrmCheck.vf_size = vf_size;
        reqDrmCheck.vr_player = vr_player;
        reqDrmCheck.path = path;
        drmCheckApi.start(reqDrmCheck);
    }

    @Override
    public void getNetworkData(JSONObject jobj, String apiTitle, BaseObj data, String code, String msg) {
        if (apiTitle.equals("comm.php;drm")) {
            setDrmCheck(jobj, data, code, msg);
        } else if ("comm.php".equals(apiTitle)) {
            setPushApi(jobj, code, msg);
        }
    }

    /**
     * A null JSON object means the call failed, so a network popup is shown, using
     * network_not_connect_msg when msg is null or empty. On success the request object gives back
     * the path, which is resolved through VideoPluginManager.getPath and opened in the VR popup or
     * the media player depending on vr_player.
     */
    private void setDrmCheck(JSONObject jobj, BaseObj data, String code, String msg){
        if (jobj == null) {
            showNetworkPopup(code, (msg == null || msg.equals("")) ? getString(R.string.network_not_connect_msg) : msg);
        } else {
            DrmCheckApi.ReqDrmCheck reqDrmCheck = (DrmCheckApi.ReqDrmCheck) data;
            String path = VideoPluginManager.getPath(reqDrmCheck.path);
            if (reqDrmCheck.vr_player) {
                mMyStorageAdapter.showVrPopUp(true, path, reqDrmCheck.title);
            } else {
                Util.mediaPlay(this, path);
            }
        }
    }

    /**
     * Compares the stored event_day with today's day of month. If the user chose not to see the
     * event on the 14th, event_day is 14, so the popup stays hidden for the rest of that day but
     * shows again on the 15th. The intro screen opens whenever mLoadingIntro is set, even if the
     * push call failed.
     */
    private void setPushApi(JSONObject jobj, String code, String msg){
        if (jobj != null) {
            int preEventDay = mPref.getInt("event_day");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            boolean isShowEvent = (preEventDay != day);

            mPushApi.getData(jobj, false);
            setMenuNotice();
            if ("Y".equals(mPushApi.event_yn) && isShowEvent) {
                showEventPopup(day);
            }
        } else {
            showNetworkPopup(code, msg);
        }

        if (mLoadingIntro) {
            Intent intent = new Intent(this, InformationActivity.class);
            intent.putExtra("mIntro", true);
            startActivity(intent);
        }
    }

    /**
     * The no-show option stores today's day in event_day. The close button only dismisses the
     * popup and records nothing.
     */
    private void showEventPopup(final int day) {
        final EventDialog eventDialog = new EventDialog(MyStorageActivity.this);
        eventDialog.getBtnClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventDialog.getDlg().dismiss();
            }
        });

        // Kept in wv_event so getWvEvent can return this WebView; it stays null until an event
        // popup has been shown.
        wv_event = eventDialog.getWvEvent();
        WebSettings settings = wv_event.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        JsConnect jsConnect = new JsConnect(this);
        // Pages loaded in the event WebView can call the JsConnect object under the name
        // JsConnect.
        wv_event.addJavascriptInterface(jsConnect, "JsConnect");
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        wv_event.setHorizontalScrollBarEnabled(true);
        wv_event.setVerticalScrollBarEnabled(true);
        wv_event.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv_event.setWebViewClient(new CustomWebViewClient(this, true));
        wv_event.setWebChromeClient(new CustomWebChromeClient(this));

        eventDialog.getWvEvent().loadUrl(mPushApi.event_url);
        eventDialog.getLayoutNoShow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPref.setInt("event_day", day);
                eventDialog.getDlg().dismiss();
            }
        });

        eventDialog.show();
    }

    public WebView getWvEvent() {
        return wv_event;
    }


    /**
     * The single progress dialog this screen tracks: showStorageProgress replaces it, and
     * hideStorageProgress or the timed runnable clears it.
     */
    private MyProgressDialog mStorageProgress;

    private void showStorageProgress() {
        if (!isFinishing()) {
            showStorageProgress(this, null, 0, true);
        }
    }

    /**
     * Dismisses any dialog still showing before creating a new one, then checks isFinishing again
     * before showing. A positive time schedules dismissal on mStorageProgressHandler after that
     * many ms. The no-argument overload passes 0, so its dialog stays until hideStorageProgress.
     */
    private void showStorageProgress(Activity activity, String title_text, int time, boolean flag) {
        if (activity.isFinishing()) {
            return;
        }
        if (mStorageProgress != null && mStorageProgress.isShowing()) {
            try {
                mStorageProgress.dismiss();
                mStorageProgress = null;
            } catch (Exception e) {
            }
        }

        if (activity.isFinishing()) {
            return;
        }

        mStorageProgress = MyProgressDialog.show(activity, "", title_text, true, flag, null);

        if (time > 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mStorageProgress != null) {
                        try {
                            mStorageProgress.dismiss();
                            mStorageProgress = null;
                        } catch (Exception e) {
                        }
                    }
                }
            };
            mStorageProgressHandler.postDelayed(runnable, time);
        }
    }

    private void hideStorageProgress() {
        if (isFinishing()) {
            return;
        }
        if (mStorageProgress != null && mStorageProgress.isShowing()) {
            try {
                mStorageProgress.dismiss();
                mStorageProgress = null;
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mStorageProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Const.SEND_SHOW_PROGRESS:
                    showStorageProgress();
                    break;
                case Const.SEND_HIDE_PROGRESS:
                    hideStorageProgress();
                    break;
            }
        }
    };

    /**
     * Maps a sort code to a MediaStore.Video.Media column for the sort_order extra; any code other
     * than the three falls back to DATE_MODIFIED, the same as TIME_SORT.
     */
    private String getDBSortOrder(String orderBy) {
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED;
        if (orderBy.equals(TIME_SORT)) {
            sortOrder = MediaStore.Video.Media.DATE_MODIFIED;
        } else if (orderBy.equals(NAME_SORT)) {
            sortOrder = MediaStore.Video.Media.TITLE;
        } else if (orderBy.equals(SIZE_SORT)) {
            sortOrder = MediaStore.Video.Media.SIZE;
        }
        return sortOrder;
    }

    /**
     * Extras are checked in a fixed order, so an intent with several flags runs only the first of
     * insert_list, no_list, storage_finish and notice_new.
     */
    public class StorageActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isInsertList = intent.getBooleanExtra("insert_list", false);
            boolean isNoList = intent.getBooleanExtra("no_list", false);
            boolean isStorageFinish = intent.getBooleanExtra("storage_finish", false);
            boolean isNoticeNew = intent.getBooleanExtra("notice_new", false);

            if (isInsertList) {
                insertList(intent);

            } else if (isNoList) {
                noList();

            } else if (isStorageFinish) {
                storageFinish();

            } else if (isNoticeNew) {
                setMenuNotice();
            }
        }

        /**
         * Copies rows [start_idx, max) from VideoPluginManager's list, with max capped at that
         * list's size; start 20, max 30 and a 25-row list copies rows 20–24. An empty list or a
         * negative start drops the broadcast. A start of 0 marks a fresh load, so the shown rows
         * are cleared first, and the empty-list layout is hidden if any rows came in.
         */
        private void insertList(Intent intent) {
            // Hidden before the checks, so the dialog closes even when the broadcast is dropped.
            hideStorageProgress();

            int startIdx = intent.getIntExtra("start_idx", 0);
            int maxIdx = intent.getIntExtra("max", 0);

            VideoPluginManager videoPluginManager = VideoPluginManager.getInstance(getApplicationContext());
            int dbListSize = videoPluginManager.getList().size();
            if (dbListSize == 0) {
                return;
            }

            if (startIdx < 0) {
                return;
            }
            if (maxIdx > dbListSize) {
                maxIdx = dbListSize;
            }

            ArrayList<VideoInfoDto> list = new ArrayList<>();
            for (int i = startIdx; i < maxIdx; i++) {
                list.add(videoPluginManager.getList().get(i));
            }

            if (startIdx == 0) {
                if (list.size() > 0) {
                    layout_no_list.setVisibility(View.GONE);
                }
                mMyStorageAdapter.getMyStorageDataArray().clear();
            }


            setListData(list);
        }

        /**
         * Empties the adapter and shows the no-list layout.
         */
        private void noList() {
            hideStorageProgress();

            ArrayList<VideoInfoDto> list = new ArrayList<>();
            mMyStorageAdapter.initItemList(list);
            mMyStorageAdapter.notifyDataSetChanged();
            layout_no_list.setVisibility(View.VISIBLE);
        }

        private void storageFinish() {
            // Stops onDestroy from calling serviceFinishCheck for this close.
            mNotServiceFinishCheck = true;
            MyStorageActivity.this.finish();
        }

    }

}
