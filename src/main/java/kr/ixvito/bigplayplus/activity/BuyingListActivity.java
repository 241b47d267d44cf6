/*
 * Shows the user's purchased videos as a paged, sortable list filtered by category tabs, and
 * handles play, download, delete and VR requests for those items. Startup first reads the indexes
 * of already-downloaded videos from DownloadDB on a worker thread. Only when that read finishes
 * does mDBDataHandler call init() to build the APIs and views. Later reloads from sort changes,
 * tab taps and swipe refresh take the same worker-then-handler path before paging restarts at page
 * 1. Each API reports back through getNetworkData, which dispatches by API name to one handler per
 * response. The paging state in mCurrentPage, mOldPage, mPageMax and mReqBuyList.limit is shared
 * by initVrContentsApiStart, setListData and setPage.
 */
package kr.ixvito.bigplayplus.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calveren.videoplugin.VideoPluginManager;

import java.util.ArrayList;

import jp.zenbevio.UnityCommon;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.adapter.BuyFileListAdapter;
import kr.ixvito.bigplayplus.adapter.BuyFileListData;
import kr.ixvito.bigplayplus.adapter.BuyingListAdapter;
import kr.ixvito.bigplayplus.adapter.BuyingListData;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.common.VrIntroDialog;
import kr.ixvito.bigplayplus.download.DownloadDB;
import kr.ixvito.bigplayplus.download.DownloadData;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.api.BuyActionApi;
import kr.ixvito.bigplayplus.network.api.BuyDelApi;
import kr.ixvito.bigplayplus.network.api.BuyDownloadApi;
import kr.ixvito.bigplayplus.network.api.BuyFileListApi;
import kr.ixvito.bigplayplus.network.api.BuyListApi;
import kr.ixvito.bigplayplus.network.api.CategoryApi;
import kr.ixvito.bigplayplus.network.api.ChkLogApi;

import org.json.JSONObject;

/**
 * Each API object is constructed with this activity, which implements NetworkInterface, so their
 * responses are routed through getNetworkData here.
 */
public class BuyingListActivity extends BaseActivity implements NetworkCommonData.NetworkInterface{

    private ChkLogApi mChkLogApi;

    private RecyclerView rv_buying_list;
    private SwipeRefreshLayout layout_swipe_refresh;
    /**
     * Next page to load. It starts at 1, and setListData raises it only after a page is shown and
     * more pages remain.
     */
    private int mCurrentPage;
    /**
     * Last page number that setPage has already requested. It stops the same page from being
     * requested again while scroll events keep firing.
     */
    private int mOldPage;
    /**
     * Total page count derived from the server's total. It is -1 until the first page arrives and
     * 0 when fewer than 20 items exist.
     */
    private int mPageMax;
    private BuyListApi mBuyListApi;
    /**
     * Reused for every page of the current list. Its cate and orderby define the active filter and
     * sort, and its limit grows by one page per request.
     */
    private BuyListApi.ReqBuyList mReqBuyList;
    private LinearLayoutManager mLayoutManager;
    private BuyingListAdapter mBuyingListAdapter;
    private BuyFileListApi mBuyFileListApi;
    private BuyFileListApi.ReqBuyFileList mReqBuyFileList;
    private LinearLayout layout_file_list_menu;
    private Button btn_close;
    private RecyclerView rv_file_list;
    private LinearLayoutManager mFileListLayoutManager;
    private BuyFileListAdapter mBuyFileListAdapter;
    private TabLayout tl_category;
    private CategoryApi mCategoryApi;
    /**
     * Backs the category tabs. Index 0 is the local entry added in initApi, so a tab's position
     * equals its index here.
     */
    private ArrayList<CategoryApi.RespCategory> mRespCategoryList;
    private LinearLayout layout_no_list;
    private ImageView iv_no_wifi;
    private BuyActionApi mBuyActionApi;
    private BuyDelApi mBuyDelApi;
    private BuyDownloadApi mBuyDownloadApi;
    private BuyingListActivityReceiver mBuyingListActivityReceiver;
    private UnityCommon mUnityCommon;

    // 정렬 코드
    private final String NAME_SORT = "1";
    private final String TIME_SORT = "2";
    private final String SIZE_SORT = "3";
    private String mOrderBy = "";   // 현재 정렬 코드

    // 한 번에 불러오는 리스트 개수
    private final String LIST_OFFSET = "20";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buying_list);

        MLog.d(TAG,"onCreate");

        initDrawerLayout();
        initData();
        // Starts the downloaded-index read on a worker thread; init() runs only afterwards from
        // mDBDataHandler, so views and adapters stay null until then.
        setDBData(true,"","");

        initActivityFinishReceiver();

        initBtnLocalVr();
    }

    @Override
    protected void onResume() {
        App.mMenuIndex = Const.RECEIVED_DATA;
        super.onResume();
        MLog.d(TAG,"onResume");
        setMenuCheck(Const.RECEIVED_DATA);
        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();

        vmIdxCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing zero for both animations turns off the transition animation when this screen
        // pauses.
        overridePendingTransition(0,0);
    }

    // 인텐트 다시 받는 곳
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent != null) {
            // When unity_intro is true on a re-delivered intent, only the existing rows are
            // redrawn; no network request is sent.
            boolean isUnityIntro = intent.getBooleanExtra("unity_intro", false);

            if(isUnityIntro) {
                setRefreshList();
            }
        }
    }

    // 리스트 없음 뷰 타입 처리 및 리스트 갱신
    private void setRefreshList() {
        // Reads the adapter's backing list directly, so removals made on that list elsewhere, such
        // as in the receiver's deleteItem, show up here.
        ArrayList<BuyingListData> mBuyingListDataArray = mBuyingListAdapter.getBuyingListDataArray();

        int no_list_view_type = View.GONE;
        if(mBuyingListDataArray.size() == 0) {
            no_list_view_type = View.VISIBLE;
        }
        layout_no_list.setVisibility(no_list_view_type);

        mBuyingListAdapter.notifyDataSetChanged();
    }


    /**
     * Order matters: initApi must create mBuyListApi and mCategoryApi, and initView must find the
     * views, before initListView sends the first list request. initListView must also set
     * mReqBuyList before initTabLayout, whose listener reads it.
     */
    private void init() {
        initApi();
        initView();
        initListView();
        initSwipeRefresh();
        initTabLayout();
        initFileListMenu();
    }

    private void initData() {
        mUnityCommon = new UnityCommon(this);

        mBuyingListActivityReceiver = new BuyingListActivityReceiver();
        IntentFilter intentFilter = new IntentFilter("kr.ixvito.bigplayplus.BuyingListActivity");
        // Registered here and unregistered in onDestroy.
        registerReceiver(mBuyingListActivityReceiver,intentFilter);
    }

    private void initView() {
        rv_buying_list = (RecyclerView) findViewById(R.id.rv_buying_list);
        layout_swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.layout_swipe_refresh);
        layout_file_list_menu = (LinearLayout) findViewById(R.id.layout_file_list_menu);
        btn_close = (Button) findViewById(R.id.btn_close);
        rv_file_list = (RecyclerView) findViewById(R.id.rv_file_list);
        tl_category = (TabLayout) findViewById(R.id.tl_category);
        layout_no_list = (LinearLayout) findViewById(R.id.layout_no_list);
        iv_no_wifi = (ImageView) findViewById(R.id.iv_no_wifi);

        initSortLayout();
    }

    private void initBtnLocalVr() {
        Button btn_local_vr = (Button) findViewById(R.id.btn_local_vr);
        btn_local_vr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The VR dialog opens only when Util.gyroSensorCheck passes for this device.
                if(Util.gyroSensorCheck(BuyingListActivity.this)) {
                    showVrPopUp();
                }
            }
        });
    }

    /**
     * The dialog's VR button dismisses it and enters local VR through UnityCommon; the close
     * button only dismisses it.
     */
    private void showVrPopUp() {
        final VrIntroDialog dlg = new VrIntroDialog(BuyingListActivity.this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();

                mUnityCommon.nativeVRIn(4); // 로컬 4번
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

    private void initApi() {
        mBuyListApi = new BuyListApi(this);
        mBuyFileListApi = new BuyFileListApi(this);
        mBuyActionApi = new BuyActionApi(this);
        mBuyDelApi = new BuyDelApi(this);
        mBuyDownloadApi = new BuyDownloadApi(this);
        mChkLogApi = new ChkLogApi(this);

        mCategoryApi = new CategoryApi(this);
        // Seeds the category list with a 전체 entry whose cate_code is empty, so tab 0 sends the
        // same empty cate as the initial request.
        CategoryApi.RespCategory respCategory = mCategoryApi.getRespCategory();
        respCategory.cate_code = "";
        respCategory.cate_name = "전체";

        mRespCategoryList = new ArrayList<CategoryApi.RespCategory>();
        mRespCategoryList.add(respCategory);
    }

    private void initListView() {
        setRecyclerViewLayoutManager();

        mBuyingListAdapter = new BuyingListAdapter(this, mUnityCommon);
        rv_buying_list.setAdapter(mBuyingListAdapter);

        // 기본 정렬: 최신순
        mOrderBy = TIME_SORT;

        // Requests page 1 with the default newest-first order (TIME_SORT, code "2") and the empty
        // category.
        initVrContentsApiStart("",mOrderBy );
    }

    private void initSwipeRefresh() {
        // 새로고침 프로그레스바의 색상을 지정합니다.
        layout_swipe_refresh.setColorSchemeColors(Color.parseColor("#58be17"));

        layout_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 제스처 호출 종료
                layout_swipe_refresh.setRefreshing(false);

                String _cate = "";
                // This fallback equals TIME_SORT and applies only if no list request has been
                // built yet.
                String _orderby = "2";

                if(mReqBuyList != null) {
                    _cate = mReqBuyList.cate;
                    _orderby = mReqBuyList.orderby;
                }

                // 데이터를 갱신하는 코드
                setDBData(false, _cate, _orderby);

            }
        });
    }

    private void initTabLayout() {
        // The reply is handled in setCategoryApi, which adds the tabs.
        mCategoryApi.start(true);

        tl_category.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                String cate_code = mRespCategoryList.get(position).cate_code; //클릭 포지션

                // Tapping the category that is already active does nothing. Any other category
                // restarts the list through setDBData with the current mOrderBy.
                if(!mReqBuyList.cate.equals(cate_code)) {
                    setDBData(false,cate_code,mOrderBy );
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Resets paging and sends the first page. limit starts at "0" and setPage adds 20 for each
     * further page, while offset stays at the page size of 20.
     */
    private void initVrContentsApiStart(String _cate,String _orderby) {
        mCurrentPage = 1; // 현재 페이지
        mPageMax = -1; // 최대 페이지 리미트 값
        mOldPage = -1; // 스크롤 할 때마다 이미 읽어왔다면 OldPage

        mReqBuyList = mBuyListApi.getReqBuyList();
        mReqBuyList.vm_idx = mPref.getString("vm_idx");
        mReqBuyList.cate = _cate;
        mReqBuyList.orderby = _orderby;
        mReqBuyList.limit = String.valueOf(0);
        mReqBuyList.offset = LIST_OFFSET;

        // The response is handled in setBuyListApi.
        mBuyListApi.start(mReqBuyList, true);
    }

    private void setListData(ArrayList<BuyingListData> buyingListDatas) {
        // 스크롤 시 다음 페이지를 불러오지 않는 리스너 등록
        setRvScroll(false);

        ArrayList<BuyingListData> mBuyingListDataArray = mBuyingListAdapter.getBuyingListDataArray();
        // mPageMax is total/20 rounded up. A total of 45 gives 45/20 = 2, plus 1 for the
        // remainder, so 3 pages. A total of 40 gives exactly 2 and a total of 20 gives 1. Totals
        // under 20 give 0, which acts like one page, since mCurrentPage (1) is never below it.
        int nOffset = Integer.parseInt(LIST_OFFSET);
        if(mBuyListApi.mTotalCnt < nOffset) {
            mPageMax = 0; // 더 이상 페이지가 없는데 0이면 버튼 생성 안함.
        }else {
            mPageMax = (mBuyListApi.mTotalCnt / nOffset);
            if((mBuyListApi.mTotalCnt % nOffset != 0 )) {
                mPageMax++;
            }
        }

        // The old last row loses its "more" marker before new rows are added, so only the real
        // last row can show it.
        if(mBuyingListDataArray.size() > 0) {
            mBuyingListDataArray.get(mBuyingListDataArray.size() - 1).more = false;
        }

        if(mCurrentPage == 1) {
            // 첫 페이지면 리스트를 새로 적용
            mBuyingListAdapter.initItemList(buyingListDatas);
        }else {
            mBuyingListAdapter.addItemList(buyingListDatas);
        }

        if(mCurrentPage < mPageMax) {
            // 다음 페이지가 있으면 마지막 항목에 더보기 표시
            mBuyingListDataArray.get(mBuyingListDataArray.size() - 1).more = true;
        }

        // 리스트 갱신
        mBuyingListAdapter.notifyDataSetChanged();

        // 데이터 송신 성공 후에 현재 페이지 ++ 시켜주고(다음 페이지를 준비하기 위해) 최대 페이지보다 작다면 무조건 true
        if(mCurrentPage < mPageMax) {
            // 값을 불러왔으므로 다시 이전의 페이지 보다 높은 페이지를 불러오기 위해 ++
            mCurrentPage++;

            // 스크롤 시 다음 페이지를 불러오는 리스너 등록
            setRvScroll(true);
        }
    }

    /**
     * Installs the one scroll listener that drives paging. With enable false the listener does
     * nothing, so setListData switches paging off and then back on by calling this twice.
     */
    private void setRvScroll(final boolean enable) {
        // The new listener replaces the previous one, so only the latest enable state applies.
        rv_buying_list.clearOnScrollListeners();
        rv_buying_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(enable) {
                    // 초기에는 enable 값이 false이기 때문에 setListData에서 true 처리
                    setPage(recyclerView);
                }
            }
        });
    }

    /**
     * Loads the next page when the list is scrolled to its end. With 40 items, first visible
     * position 33 and 7 child views, 33 + 7 = 40, so a load is triggered. The mOldPage check lets
     * each page number through only once. After page 1, mCurrentPage is 2, so the first bottom hit
     * sets mOldPage to 2 and sends limit 20. Later scroll events return early until setListData
     * raises mCurrentPage to 3.
     */
    private void setPage(RecyclerView recyclerView) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = 0;
        int visibleItemCount = recyclerView.getChildCount(); // 보여지고 있는 뷰 개수

        totalItemCount = mLayoutManager.getItemCount(); // 총 개수
        // lastVisibleItemPosition actually holds the first visible position; adding the child
        // count gives the index just past the last visible row.
        lastVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

        boolean lastItemCheck = (lastVisibleItemPosition + visibleItemCount) == totalItemCount;

        // 모든 리스트가 보이면 개수가 같음
        if(totalItemCount > 0 && (lastItemCheck)) {
            // 한번 리스트 셋팅 후 다음 페이지（스크롤 다운 할 때 까지 멈춤）
            // mOldPage와 mCurrentPage가 같다면 이미 요청한 페이지
            if(mOldPage < mCurrentPage) { // 현재 mCurrent는 setListData까지 와서 (다음 페이지를 준비하기 위해) ++ 됨
                mOldPage = mCurrentPage;
            } else {
                return;
            }

            // Advances limit by one page, for example 0 to 20 to 40. The same request object is
            // reused, so cate and orderby stay unchanged.
            int nLimit = Integer.parseInt(mReqBuyList.limit);
            int nOffset = Integer.parseInt(LIST_OFFSET);
            nLimit += nOffset;
            mReqBuyList.limit = String.valueOf(nLimit);

            // 다음 페이지 호출
            mBuyListApi.start(mReqBuyList, false);
        }
    }

    /**
     * Replaces the list's layout manager but keeps the first fully visible row in view; on the
     * first call there is no manager yet, so it scrolls to 0. mLayoutManager must be the attached
     * manager, because setPage reads positions from it.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // 기존에 만들어진 LinearLayoutManager가 있을 경우 기존 스크롤 위치를 백업한다.
        if (rv_buying_list.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_buying_list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManager = new LinearLayoutManager(this);
        rv_buying_list.setLayoutManager(mLayoutManager);
        rv_buying_list.scrollToPosition(scrollPosition);
    }

    private void initFileListMenu() {
        btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(drawer_layout.isDrawerOpen(layout_file_list_menu)) {
                    drawer_layout.closeDrawer(layout_file_list_menu);
                }
            }
        });

        // Locked closed so the file drawer cannot be swiped open. setBuyFileListApi unlocks and
        // opens it only after a file list arrives.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout_file_list_menu);

        int scrollPosition = 0;

        // 기존에 만들어진 LinearLayoutManager가 있을 경우 기존 스크롤 위치를 백업한다.
        if (rv_file_list.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_file_list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mFileListLayoutManager = new LinearLayoutManager(this);
        rv_file_list.setLayoutManager(mFileListLayoutManager);
        rv_file_list.scrollToPosition(scrollPosition);

        mBuyFileListAdapter = new BuyFileListAdapter(this);
        rv_file_list.setAdapter(mBuyFileListAdapter);
    }

    /**
     * Requests the purchased files of one video; the reply in setBuyFileListApi fills the drawer
     * and opens it.
     */
    public void setFileListMenu(String vv_idx) {
        mReqBuyFileList = mBuyFileListApi.getReqBuyFileList();
        mReqBuyFileList.vm_idx = mPref.getString("vm_idx");
        mReqBuyFileList.vv_idx = vv_idx;
        mBuyFileListApi.start(mReqBuyFileList, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // While the file drawer is open, Back only closes it; returning here without
                // calling super keeps the key from its default handling.
                if(drawer_layout != null && drawer_layout.isDrawerOpen(layout_file_list_menu)) {
                    drawer_layout.closeDrawer(layout_file_list_menu);
                    return false;
                }
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void getNetworkData(JSONObject json, String apiName, BaseObj baseObj, String code, String msg) {
        // The download request is told apart from the file-list request by the ";download" suffix
        // on the same script name. API names not listed here are ignored.
        if ("buy_list.php".equals(apiName)) {
            setBuyListApi(json, code, msg);
        } else if("buy_filelist.php".equals(apiName)){
            setBuyFileListApi(json, baseObj, code, msg);
        }else if ("category.php".equals(apiName)) {
            setCategoryApi(json, code, msg);
        } else if ("buy_action.php".equals(apiName)) {
            setBuyActionApi(json, baseObj, code, msg);
        } else if ("buy_del.php".equals(apiName)) {
            setBuyDelApi(json, baseObj, code, msg);
        } else if ("buy_filelist.php;download".equals(apiName)) {
            setBuyDownloadApi(json, code, msg);
        } else if ("chkLog.php".equals(apiName)){
            setChkLog(json,baseObj,code,msg);
        }
    }

    private void setBuyListApi(JSONObject json, String code, String msg) {
        // Hidden first so a non-empty page never leaves the empty-state view showing.
        layout_no_list.setVisibility(View.GONE);

        ArrayList<BuyingListData> data = mBuyListApi.getData(json);

        if(data.size() > 0) {
            setListData(data);

        } else {
            // Only the first page (limit "0") counts as an empty result. It shows the no-Wi-Fi
            // image when Util.getNetworkConnect reports no connection, otherwise the empty-list
            // layout, and clears rows left from the previous category or sort. An empty later page
            // changes nothing.
            if(mReqBuyList.limit.equals("0")) {
                if(!Util.getNetworkConnect(BuyingListActivity.this)){
                    iv_no_wifi.setVisibility(View.VISIBLE);
                    layout_no_list.setVisibility(View.GONE);
                } else {
                    iv_no_wifi.setVisibility(View.GONE);
                    layout_no_list.setVisibility(View.VISIBLE);
                }

                mBuyingListAdapter.getBuyingListDataArray().clear();
                mBuyingListAdapter.notifyDataSetChanged();
            }
        }

        // A null json is handled as a failed request, and the popup shows the code and message
        // that came with it.
        if(json == null) {
            showNetworkPopup(code, msg);
        }
    }

    private void setBuyFileListApi(JSONObject json, BaseObj baseObj, String code, String msg) {
        ArrayList<BuyFileListData> data = mBuyFileListApi.getData(json, baseObj);

        // With no files returned, the drawer stays locked closed and nothing opens.
        if (data.size() > 0) {
            mBuyFileListAdapter.initItemList(data);
            mBuyFileListAdapter.notifyDataSetChanged();
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, layout_file_list_menu);
            drawer_layout.openDrawer(layout_file_list_menu);
        }

        if (json == null) {
            showNetworkPopup(code, msg);
        }
    }

    private void setCategoryApi(JSONObject json, String code, String msg) {
        ArrayList<CategoryApi.RespCategory> data = mCategoryApi.getData(json);

        if(data.size() > 0) {
            // New categories are appended after the first entry, and then a tab is added for every
            // entry, index 0 included, so tab positions match mRespCategoryList.
            mRespCategoryList.addAll(data);
            int count = mRespCategoryList.size();
            for (int i=0 ; i<count ; i++) {
                CategoryApi.RespCategory tempCategory = mRespCategoryList.get(i);
                tl_category.addTab(tl_category.newTab().setText(tempCategory.cate_name));
            }
        }

        if(json == null) {
            showNetworkPopup(code, msg);
        }
    }

    private void setBuyActionApi(JSONObject json, BaseObj baseObj, String code, String msg) {
        BuyActionApi.RespBuyAction respData = mBuyActionApi.getData(json);
        // baseObj is the request that was sent, so state and drm_yn come from the request while
        // the playable URL comes from the response.
        BuyActionApi.ReqBuyAction reqData = (BuyActionApi.ReqBuyAction)baseObj;

        if(respData != null){
            if(reqData.state == 1){ //play
                String videoPath = respData.vf_url;
                String drmYn = reqData.drm_yn; // DRM 여부
                // When drm_yn is "Y", the URL goes through VideoPluginManager.getPath before
                // playback; other URLs play exactly as returned.
                if("Y".equals(drmYn)) {
                    videoPath = VideoPluginManager.getPath(videoPath);
                }
                Util.mediaPlay(BuyingListActivity.this, videoPath);

            } else if(reqData.state == 2){ //download
                // Queues the downloadData that the caller attached to the request.
                addDownloadData(reqData);
            }

        } else {
            showNetworkPopup(code, msg);
        }
    }

    /**
     * Hands a single item to the download component by a broadcast on the DownloadService action.
     * The insert_list and delete_data_add flags are read by that component's receiver.
     */
    private void addDownloadData(BuyActionApi.ReqBuyAction reqBuyAction) {
        ArrayList<DownloadData> temp = new ArrayList<DownloadData>();
        temp.add(reqBuyAction.downloadData);

        Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadService");
        intent.putExtra("dlDataList", temp);
        intent.putExtra("insert_list", true);
        intent.putExtra("delete_data_add", true);
        sendBroadcast(intent);
    }

    /**
     * Shown after chkLog.php succeeds. vf_cnt must be a decimal integer string, because
     * Integer.valueOf throws NumberFormatException otherwise. A count above 1 selects mode 1, so
     * "2" gives 1 and "1" gives 0.
     */
    private void showVrPopUp(final ChkLogApi.ReqChkLog req) {
        final VrIntroDialog dlg = new VrIntroDialog(BuyingListActivity.this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();

                int view_mode_single_stereo = 0; //quality : 0 = 싱글, 1 = 스테레오

                int vf_cnt = Integer.valueOf(req.vf_cnt).intValue();

                if(vf_cnt > 1) {
                    view_mode_single_stereo = 1;
                }

                mUnityCommon.nativeVRBig(view_mode_single_stereo, req.vv_title, req.vv_idx, req.vf_idx, 4);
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

    private void setBuyDelApi(JSONObject json, BaseObj baseObj, String code, String msg) {
        if(json != null) {
            // Removes the first row whose vv_idx matches the request that was sent. If no row
            // matches, the list is unchanged but the empty view is still updated.
            BuyDelApi.ReqBuyDel reqData = (BuyDelApi.ReqBuyDel)baseObj;

            ArrayList<BuyingListData> mBuyingListDataArray = mBuyingListAdapter.getBuyingListDataArray();
            int count = mBuyingListDataArray.size();
            for (int i=0 ; i<count ; i++) {
                BuyingListData temp = mBuyingListDataArray.get(i);

                if(reqData.vv_idx.equals(temp.vv_idx)) {
                    mBuyingListAdapter.notifyItemRemoved(i);
                    mBuyingListDataArray.remove(i);
                    break;
                }
            }

            int no_list_view_type = View.GONE;
            if(mBuyingListDataArray.size() == 0) {
                no_list_view_type = View.VISIBLE;
            }
            layout_no_list.setVisibility(no_list_view_type);

        } else {
            showNetworkPopup(code, msg);
        }
    }

    private void setBuyDownloadApi(JSONObject json, String code, String msg) {
        ArrayList<DownloadData> data = mBuyDownloadApi.getData(json);

        // Same broadcast as addDownloadData, but it sends the whole returned list and leaves out
        // the delete_data_add flag.
        if(data.size() > 0) {
            Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadService");
            intent.putExtra("dlDataList", data);
            intent.putExtra("insert_list", true);
            sendBroadcast(intent);
        }

        if(json == null) {
            showNetworkPopup(code, msg);
        }
    }

    private void setChkLog(JSONObject json, BaseObj baseObj, String code, String msg){
        if(json != null){
            // The request that was sent is passed on, so the dialog gets its title, indexes and
            // file count.
            final ChkLogApi.ReqChkLog req = (ChkLogApi.ReqChkLog)baseObj;

            showVrPopUp(req);
        } else {
            showNetworkPopup(code, msg);
        }
    }

    /**
     * The reply goes to setChkLog, which opens the VR dialog.
     */
    public void startChkLogApi(ChkLogApi.ReqChkLog req ){
        mChkLogApi.start(req);
    }

    public ChkLogApi getChkLogApi(){
        return mChkLogApi;
    }

    @Override
    protected void onDestroy() {
        serviceFinishCheck();

        destroyActivityFinishReceiver();

        // Stops the network thread of each API created in initApi. The null checks cover
        // destruction before the deferred init() has run.
        if(mBuyListApi != null) {
            mBuyListApi.stopNetworkThread();
        }

        if(mBuyFileListApi != null) {
            mBuyFileListApi.stopNetworkThread();
        }

        if(mCategoryApi != null) {
            mCategoryApi.stopNetworkThread();
        }

        if(mBuyActionApi != null) {
            mBuyActionApi.stopNetworkThread();
        }

        if(mBuyDelApi != null) {
            mBuyDelApi.stopNetworkThread();
        }

        if(mBuyDownloadApi != null) {
            mBuyDownloadApi.stopNetworkThread();
        }

        if(mChkLogApi != null){
            mChkLogApi.stopNetworkThread();
        }

        if(mBuyingListActivityReceiver != null) {
            unregisterReceiver(mBuyingListActivityReceiver);
            mBuyingListActivityReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * These start and get pairs let other classes send buy-action, delete and download requests;
     * each reply returns through getNetworkData.
     */
    public void startBuyActionApi(BuyActionApi.ReqBuyAction req) {
        mBuyActionApi.start(req, true);
    }

    public BuyActionApi getBuyActionApi() {
        return mBuyActionApi;
    }

    public void startBuyDelApi(BuyDelApi.ReqBuyDel req) {
        mBuyDelApi.start(req, true);
    }

    public BuyDelApi getBuyDelApi() {
        return mBuyDelApi;
    }

    public void startBuyDownloadApi(BuyDownloadApi.ReqBuyDownload req) {
        mBuyDownloadApi.start(req, true);
    }

    public BuyDownloadApi getBuyDownloadApi() {
        return mBuyDownloadApi;
    }

    public void onClickSort(View view) {
        switch (view.getId()) {
            case R.id.layout_title_click :

                // A title tap shows the sort panel if it was gone and hides it otherwise.
                boolean check = (mSortLayout.getVisibility() == View.GONE);
                setSortLayout(check);
                break;


            case R.id.layout_name_sort :
                sortLayoutGone(R.id.layout_name_sort);
                break;

            case R.id.layout_day_sort :
                sortLayoutGone(R.id.layout_day_sort);
                break;

            case R.id.layout_size_sort :
                sortLayoutGone(R.id.layout_size_sort);
                break;

        }
    }

    /**
     * Hides the sort panel after 200 ms and applies the chosen order.
     */
    private void sortLayoutGone(int id) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSortLayout(false);
            }

        }, 200); // 0.2초 후

        String orderby = "";
        if(id == R.id.layout_day_sort) {
            orderby = TIME_SORT;
        } else if(id == R.id.layout_name_sort) {
            orderby = NAME_SORT;
        } else if(id == R.id.layout_size_sort) {
            orderby = SIZE_SORT;
        }

        // Set even when the sort is unchanged, because category tab taps read mOrderBy.
        mOrderBy = orderby;

        // 같은 정렬이면 다시 불러오지 않음
        if(orderby.equals(mReqBuyList.orderby)){
            return;
        }

        // Only one check mark shows: all three are hidden, then the chosen one is made visible.
        iv_day_check.setVisibility(View.INVISIBLE);
        iv_name_check.setVisibility(View.INVISIBLE);
        iv_size_check.setVisibility(View.INVISIBLE);

        if(id == R.id.layout_day_sort) {
            iv_day_check.setVisibility(View.VISIBLE);
        }else if(id == R.id.layout_name_sort) {
            iv_name_check.setVisibility(View.VISIBLE);
        }else if(id == R.id.layout_size_sort) {
            iv_size_check.setVisibility(View.VISIBLE);
        }

        // Reloads with the current category and the new order through the same worker-then-handler
        // path.
        setDBData(false,mReqBuyList.cate, orderby );
    }

    /**
     * Indexes of videos already stored in DownloadDB; null until the first setDBDataList finishes.
     */
    private ArrayList<String> mDownloadIdxList;

    private void setDBDataList(){
        // Runs on the worker thread started by setDBData.
        ArrayList<String> temp = DownloadDB.getInstance(this).select_vv_idx_list();

        ArrayList<String> downloadIdxList = new ArrayList<String>();

        if(temp.size()>0) {
            downloadIdxList.addAll(temp);
        }

        // Published only once filled, as this runs on a worker thread while rows may be bound.
        mDownloadIdxList = downloadIdxList;
    }

    /**
     * Returns the last published list, which is null before the first DB read completes.
     */
    public ArrayList<String> getDownloadIdxList() {
        return mDownloadIdxList;
    }

    /**
     * Carries the category and order from the worker thread to mDBDataHandler in Message.obj. It
     * is null for the initial load, which builds the whole screen instead.
     */
    public class TempMsgData {
        public String cate;
        public String orderby;
    }

    /**
     * Shows progress, reads DownloadDB off the UI thread, then hands off to mDBDataHandler. what 1
     * (init true) builds the screen with init(), and what 0 restarts paging with cate and orderby.
     * Each call repeats the DB query, so sort, tab and refresh reloads pick up downloads finished
     * in the meantime.
     */
    private void setDBData(final boolean init,final String cate, final String orderby) {
        showProgress();

        TempMsgData tempObj = null;
        if(!init){
            TempMsgData temp = new TempMsgData();
            temp.cate = cate;
            temp.orderby = orderby;

            tempObj = temp;
        }
        final TempMsgData tempObjTemp = tempObj;
        new Thread(new Runnable() { // 다운로드 데이터 불러오기
            @Override
            public void run() {

                setDBDataList();


                // what is 1 for the initial load and 0 for a reload; arg1 and arg2 are unused.
                Message msg = Message.obtain(mDBDataHandler, init ? 1 : 0, 0, 0, tempObjTemp);
                mDBDataHandler.sendMessage(msg);

            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    public Handler mDBDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgress();

            if(msg.what == 1){
                init();
            } else {
                TempMsgData msgObj = (TempMsgData)msg.obj;

                initVrContentsApiStart(msgObj.cate, msgObj.orderby);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Opens the storage screen before the default Back handling finishes this one.
        startMyStorageActivity();

        super.onBackPressed();
    }

    /**
     * Receives the action registered in initData and acts only on intents whose delete_item extra
     * is true.
     */
    public class BuyingListActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean delete_item = intent.getBooleanExtra("delete_item", false);
            if(delete_item) {
                deleteItem(intent); // 외부에서 삭제 요청
            }
        }

        private void deleteItem(Intent intent) {
            // vv_idx arrives as an int but is compared as a string; a missing extra becomes "-1".
            String vv_idx = Integer.toString(intent.getIntExtra("vv_idx", -1));

            ArrayList<BuyingListData> mBuyingListDataArray = mBuyingListAdapter.getBuyingListDataArray();
            int count = mBuyingListDataArray.size();

            // Only the first matching row is removed. setRefreshList then redraws the list and
            // shows the empty layout when no rows remain.
            for(int i=0; i<count; i++) {
                BuyingListData temp = mBuyingListDataArray.get(i);

                if(temp.vv_idx.equals(vv_idx)) {
                    mBuyingListDataArray.remove(i);
                    break;
                }
            }

            setRefreshList();
        }
    }
}
