/*
 * Lists the media downloaded into MediaFileDB, with category tabs and time, name or size sorting,
 * and a side drawer that shows the individual files of one title. Loading and category filtering
 * run on worker threads, which read the database or the in-memory list and then post the result to
 * mInitHandler; only that handler, on the main thread, pushes lists into the adapter and toggles
 * the empty view. Category tabs come from the CategoryApi callback, and DRM playback checks come
 * back through the same getNetworkData callback. Broadcasts from elsewhere about deleted content
 * or files close the drawer as needed and reload from the database.
 */
package kr.ixvito.bigplayplus.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.LinearLayout;

import com.calveren.videoplugin.VideoPluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.zenbevio.UnityCommon;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.adapter.MediaFileAdapter;
import kr.ixvito.bigplayplus.adapter.MediaFileData;
import kr.ixvito.bigplayplus.adapter.MediaFileListAdapter;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.common.VrIntroDialog;
import kr.ixvito.bigplayplus.download.MediaFileDB;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.api.CategoryApi;
import kr.ixvito.bigplayplus.network.api.DrmCheckApi;

import org.json.JSONObject;

public class MediaFileActivity extends BaseActivity implements NetworkCommonData.NetworkInterface{

    private LinearLayout layout_no_list;
    private SwipeRefreshLayout layout_swipe_refresh;
    private RecyclerView rv_media_file_list;
    private LinearLayoutManager mLayoutManager;

    /**
     * Full, unfiltered list built from the database by initMediaDBList; it is replaced on every
     * reload, and filtering or sorting always starts from it or from the adapter's current items.
     */
    private ArrayList<MediaFileData> mTotalMediaList;
    private MediaFileAdapter mMediaFileAdapter;

    private MediaFileActivityReceiver mMediaFileActivityReceiver;
    private UnityCommon mUnityCommon;

    private TabLayout tl_category;
    private CategoryApi mCategoryApi;
    /**
     * Index-aligned with the tabs: tab position i maps to element i, so entry 0 is the built-in
     * category whose empty cate_code means no filter.
     */
    private ArrayList<CategoryApi.RespCategory> mRespCategoryList;

    /**
     * Current category code, where the empty string shows every item; mSort holds one of the three
     * sort codes below.
     */
    private String mCate;
    private String mSort;
    private final String NAME_SORT = "1";
    private final String TIME_SORT = "2";
    private final String SIZE_SORT = "3";

    private LinearLayout layout_file_list_menu;
    private RecyclerView rv_file_list;
    private Button btn_close;

    private MediaFileListAdapter mMediaFileListAdapter;
    private LinearLayoutManager mFileListLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.d(TAG,"onCreate");
        setContentView(R.layout.activity_media_file);
        // init must run before the receiver and button setup because it inflates the views and
        // creates mUnityCommon and the adapters that those steps use.
        init();
        initActivityFinishReceiver();
        initBtnLocalVr();
        initSwipeRefresh();
    }

    private void init() {
        initData();
        initView();
        // setList needs rv_media_file_list from initView, and initFileListMenu uses drawer_layout,
        // so these calls must stay in this order.
        setList();
        initDrawerLayout();
        initFileListMenu();
    }

    private void initData() {
        mCate = "";
        mSort = TIME_SORT;
        mUnityCommon = new UnityCommon(this);
        mMediaFileActivityReceiver = new MediaFileActivityReceiver();
        // Registered here and unregistered in onDestroy; deletions announced by this action are
        // handled by MediaFileActivityReceiver.
        registerReceiver(mMediaFileActivityReceiver, new IntentFilter("kr.ixvito.bigplayplus.MediaFileActivity"));
        mCategoryApi = new CategoryApi(this);
        CategoryApi.RespCategory respCategory = mCategoryApi.getRespCategory();
        // The first list entry is a local category with an empty code, so selecting it clears the
        // filter; server categories are appended after it in setCategoryApi.
        respCategory.cate_code = "";
        respCategory.cate_name = "전체";
        mRespCategoryList = new ArrayList<>();
        mRespCategoryList.add(respCategory);
    }

    private void initView() {
        rv_media_file_list = (RecyclerView)findViewById(R.id.rv_media_file_list);
        tl_category = (TabLayout) findViewById(R.id.tl_category);
        layout_no_list = (LinearLayout)findViewById(R.id.layout_no_list);
        layout_swipe_refresh = (SwipeRefreshLayout)findViewById(R.id.layout_swipe_refresh);
        layout_file_list_menu = (LinearLayout)findViewById(R.id.layout_file_list_menu);
        btn_close = (Button)findViewById(R.id.btn_close);
        rv_file_list = (RecyclerView)findViewById(R.id.rv_file_list);
        initTabLayout();
        initSortLayout();
    }

    private void initBtnLocalVr() {
        Button btn_local_vr = (Button)findViewById(R.id.btn_local_vr);
        btn_local_vr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The VR popup is offered only when the device passes the gyro sensor check.
                if (Util.gyroSensorCheck(MediaFileActivity.this)) {
                    showVrPopUp();
                }
            }
        });
    }

    private void showVrPopUp() {
        final VrIntroDialog dlg = new VrIntroDialog(MediaFileActivity.this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // Enters VR mode without a file, unlike the showVrPopUp overload that passes a
                // path to nativeIntent.
                mUnityCommon.nativeVRIn(2);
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

    private void initTabLayout() {
        // Starts the category request; its result comes back through getNetworkData, which builds
        // the tabs.
        mCategoryApi.start(true);
        tl_category.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                final String cate = mRespCategoryList.get(pos).cate_code;
                // Re-selecting the category already shown does nothing; otherwise the filter and
                // sort run off the main thread and the result reaches the list through
                // mInitHandler.
                if (!mCate.equals(cate)) {
                    showProgress();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setCateSort(cate);
                        }
                    });
                    thread.start();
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
     * Runs on a worker thread (from a tab selection or a swipe reload): it filters mTotalMediaList
     * by category, sorts unless time order is chosen, and posts the result as message 1.
     */
    private void setCateSort(String cate) {
        mCate = cate;
        ArrayList<MediaFileData> tempArray = new ArrayList<>();
        int totalSize = mTotalMediaList.size();
        //전체 리스트에서 카테고리별로 필터링
        if (mCate.equals("")) {
            tempArray.addAll(mTotalMediaList);
        } else {
            for (int i=0;i<totalSize;i++) {
                MediaFileData data = mTotalMediaList.get(i);
                if (data.cate_code.equals(mCate)) {
                    tempArray.add(data);
                }
            }
        }
        //날짜순은 필터링한 리스트를 그대로 표시
        if (!mSort.equals(TIME_SORT)) {
            //이름순, 사이즈순(Default : 날짜순)
            Collections.sort(tempArray, new Comparator<MediaFileData>() {
                @Override
                public int compare(MediaFileData data1, MediaFileData data2) {
                    if (mSort.equals(NAME_SORT)) {
                        String name1 = new String(data1.vv_title);
                        String name2 = new String(data2.vv_title);
                        // Plain String.compareTo works by UTF-16 code unit, so for example "Zoo"
                        // sorts before "apple" because 'Z' (90) is less than 'a' (97).
                        return name1.compareTo(name2);
                    } else {
                        // Sizes are compared as numbers, so "900" sorts before "1200", which a
                        // string comparison would reverse; vv_size must parse as a long or
                        // parseLong throws NumberFormatException.
                        Long size1 = new Long(Long.parseLong(data1.vv_size));
                        Long size2 = new Long(Long.parseLong(data2.vv_size));
                        return size1.compareTo(size2);
                    }
                }
            });
        }
        Message msg = Message.obtain(mInitHandler, 1, 0, 0, tempArray);
        mInitHandler.sendMessage(msg);
    }

    private void initSwipeRefresh() {
        layout_swipe_refresh.setColorSchemeColors(Color.parseColor("#58be17"));
        layout_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The built-in spinner is stopped at once because the reload shows its own
                // progress indicator, which mInitHandler hides.
                layout_swipe_refresh.setRefreshing(false);
                // Passing true makes the reload reapply the current category and sort instead of
                // showing the whole list.
                startMediaDBThread(true);
            }
        });
    }

    private void setList() {
        setRecyclerViewLayoutManager();
        mMediaFileAdapter = new MediaFileAdapter(this, mUnityCommon);
        rv_media_file_list.setAdapter(mMediaFileAdapter);
        startMediaDBThread(false);
    }

    private void startMediaDBThread(final boolean isSwipe) {
        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                initMediaDBList(isSwipe);
            }
        });
        thread.start();
    }

    // Removes DB entries whose file no longer exists in the download folder
    private void mediaFileDBCheck() {

        final MediaFileDB mediaFileDB = MediaFileDB.getInstance(getApplicationContext());
        final ArrayList<String> vfTitles = mediaFileDB.select_vf_title();
        String filePath = Environment.getExternalStorageDirectory() + "/BigPlay";
        File folder = new File(filePath);
        // A missing or empty download folder means no stored file can exist, so every row is
        // removed.
        if (!folder.exists() || folder.list() == null || folder.list().length == 0) {
            mediaFileDB.deleteAll();
        } else {
            String[] strings = folder.list();
            int vtSize = vfTitles.size();
            int sSize = strings.length;

            for (int v = 0; v < vtSize; ++v) {
                boolean missing = true;
                String vtStr = vfTitles.get(v);
                for (int a = 0; a < sSize; ++a) {
                    if (vtStr.equals(strings[a])) {
                        missing = false;
                        break;
                    }
                }
                if (missing) {
                    mediaFileDB.delete_vf_title(vtStr);
                }
            }
        }


    }

    /**
     * Runs on a worker thread. It prunes stale rows first, so the list never shows files that were
     * deleted from storage, then rebuilds mTotalMediaList from the grouped query.
     */
    private void initMediaDBList(boolean isSwipe) {

        mediaFileDBCheck();

        MediaFileDB mediaFileDB  = MediaFileDB.getInstance(getApplicationContext());
        Cursor cursor = mediaFileDB.select_all_groupby();

        mTotalMediaList = new ArrayList<MediaFileData>();
        // Columns are read by fixed position, 1 through 17, so the column order of
        // select_all_groupby must match; column 0 is never read.
        while (cursor.moveToNext())
        {
            MediaFileData data = new MediaFileData();
            data.vv_idx = cursor.getString(1);
            data.vv_title = cursor.getString(2);
            data.vm_idx = cursor.getString(3);
            data.vf_idx = cursor.getString(4);
            data.vf_url = cursor.getString(5);
            data.vf_thumb = cursor.getString(6);
            data.vf_size = cursor.getString(7);
            data.cate_name = cursor.getString(8);
            data.cate_code = cursor.getString(9);
            //getString(10) - vf_title
            //getString(11) - file_path
            data.vf_title = cursor.getString(10);
            data.file_path = cursor.getString(11);
            data.duration = cursor.getString(12);
            data.media_id = cursor.getString(13);
            // Only the value "1" marks DRM; any other value, including null, becomes "N".
            if ("1".equals(cursor.getString(14))) {
                data.drm_yn = "Y";
            } else {
                data.drm_yn = "N";
            }
            data.vv_thumb = cursor.getString(15);
            data.vv_size = cursor.getString(16);
            // The display size comes from vv_size, the grouped title's size, while the drawer's
            // file rows use vf_size; a null vv_size makes Float.valueOf throw.
            data.stringSize = Util.getTotalSize(Float.valueOf(data.vv_size));
            data.vf_cnt = cursor.getString(17);
            mTotalMediaList.add(data);
        }
        cursor.close();

        if(isSwipe){
            // A reload reapplies the current filter and sort on this same worker thread. On first
            // load mCate is empty and time order is selected, so message 0 with the full list
            // gives the same view.
            setCateSort(mCate);
        }else{
            Message msg = Message.obtain(mInitHandler, 0, 0, 0, null);
            mInitHandler.sendMessage(msg);
        }
    }

    public ArrayList<MediaFileData> getTotalMediaList() {
        return mTotalMediaList;
    }


    /**
     * Created on the main thread when the activity is built, so handleMessage runs there. Message
     * 1 carries a prepared list in obj, while any other code shows mTotalMediaList; each message
     * hides the progress indicator.
     */
    @SuppressLint("HandlerLeak")
    public Handler mInitHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            ArrayList<MediaFileData> tempArray;
            if (msg.what == 1) {
                tempArray = (ArrayList<MediaFileData>)msg.obj;
            } else {
                tempArray = mTotalMediaList;
            }
            // The empty view appears for a null or empty list, e.g. a category with no downloads.
            int visible = tempArray == null || tempArray.size() == 0 ? View.VISIBLE : View.GONE;
            setLayoutNoList(visible);
            mMediaFileAdapter.initItemList(tempArray);
            mMediaFileAdapter.notifyDataSetChanged();
        }
    };

    public void setLayoutNoList(int visible) {
        layout_no_list.setVisibility(visible);
    }

    /**
     * Keeps the first fully visible position of any previous layout manager and restores it after
     * the swap; on the first call there is none, so the list starts at 0.
     */
    public void setRecyclerViewLayoutManager() {

        int scrollPosition = 0;

        if (rv_media_file_list.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_media_file_list.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManager = new LinearLayoutManager(this);
        rv_media_file_list.setLayoutManager(mLayoutManager);
        rv_media_file_list.scrollToPosition(scrollPosition);

    }

    @Override
    protected void onResume() {
        // The menu index is set before super.onResume so it is already current when the base class
        // runs.
        App.mMenuIndex = Const.LOCKER;
        super.onResume();
        MLog.d(TAG,"onResume");
        setLoginStateLayout();
        setMenuCheck(Const.LOCKER);
        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();
        // Only redraws the adapter's current items and rechecks the empty view; it does not reload
        // from the database.
        setRefreshList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // Only a return carrying the unity_intro extra as true triggers a redraw.
        boolean fromUnity = intent.getBooleanExtra("unity_intro", false);
        if (fromUnity) {
            setRefreshList();
        }
    }

    private void setRefreshList() {
        int visible = mMediaFileAdapter.getMediaFileDataArray().size() == 0 ? View.VISIBLE : View.GONE;
        setLayoutNoList(visible);
        mMediaFileAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void getNetworkData(JSONObject json, String apiName, BaseObj baseObj, String code, String msg) {
        // Dispatches by API name: category results build the tabs, and the DRM check result starts
        // playback.
        if ("category.php".equals(apiName)) {
            setCategoryApi(json, code, msg);
        } else if (apiName.equals("comm.php;drm")) {
            setDrmCheck(json, baseObj,code, msg);
        }

    }

    /**
     * Tabs are added only when the server returns at least one category, and then one tab is added
     * for every list entry, including the built-in first one, keeping tab positions aligned with
     * mRespCategoryList.
     */
    private void setCategoryApi(JSONObject json, String code, String msg) {
        ArrayList<CategoryApi.RespCategory> categoryList = mCategoryApi.getData(json);

        int sSize = categoryList.size();
        if (sSize >0) {

            mRespCategoryList.addAll(categoryList);
            sSize = mRespCategoryList.size();

            for (int i=0;i<sSize;i++) {
                CategoryApi.RespCategory respCategory = mRespCategoryList.get(i);
                tl_category.addTab(tl_category.newTab().setText(respCategory.cate_name));
            }
        }

        // A null json means the request failed. Any categories already parsed are still shown.
        if (json == null) {
            showNetworkPopup(code, msg);
        }

    }


    /**
     * A null json means the check failed, and the popup falls back to the built-in no-connection
     * text when msg is null or empty. On success the original request object, sent by
     * startDrmCheckApi, supplies the path, title and player choice.
     */
    private void setDrmCheck(JSONObject json, BaseObj baseObj, String code, String msg) {
        if (json == null) {
            showNetworkPopup(code, msg == null || msg.equals("") ? getString(R.string.network_not_connect_msg) : msg);
        } else {
            DrmCheckApi.ReqDrmCheck requestObj = (DrmCheckApi.ReqDrmCheck) baseObj;
            // The stored path is passed through VideoPluginManager.getPath before it is played.
            String originPath = VideoPluginManager.getPath(requestObj.path);

            if (requestObj.vr_player) {
                showVrPopUp(true, originPath, requestObj.title, false);
            } else {
                Util.mediaPlay(MediaFileActivity.this, originPath);
            }
        }
    }


    /**
     * The request goes out through the given context, and its answer returns asynchronously to
     * setDrmCheck; vm_idx is read from preferences.
     */
    public void startDrmCheckApi(MediaFileActivity context, String title, String size, boolean isVR, String path) {
        DrmCheckApi drmCheckApi = new DrmCheckApi(context);
        DrmCheckApi.ReqDrmCheck reqDrmCheck = drmCheckApi.getReqDrmCheck();
        reqDrmCheck.vm_idx = mPref.getString("vm_idx");
        reqDrmCheck.vf_title = title;
        reqDrmCheck.vf_size = size;
        reqDrmCheck.vr_player = isVR;
        reqDrmCheck.path = path;
        drmCheckApi.start(reqDrmCheck);
    }

    public void showVrPopUp(final boolean isDRM, final String path, final String name, final boolean isStream) {

        final VrIntroDialog dlg = new VrIntroDialog(MediaFileActivity.this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String temp;
                dlg.dismiss();
                if (isDRM || isStream) {
                    //  DRM or 스트리밍일 경우
                    temp = path+","+ name;
                } else {
                    //  로컬일 경우
                    temp =  "file://" + path;
                }
                mUnityCommon.nativeIntent(temp, 2);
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
     * Click handler for the sort header and its three options; the header toggles the sort panel
     * open or shut.
     */
    public void onClickSort(View view) {
        switch (view.getId()) {
            case R.id.layout_title_click :
                setSortLayout(mSortLayout.getVisibility() == View.GONE);
                break;
            case R.id.layout_day_sort :
                sortLayoutGone(R.id.layout_day_sort);
                break;
            case R.id.layout_name_sort :
                sortLayoutGone(R.id.layout_name_sort);
                break;
            case R.id.layout_size_sort :
                sortLayoutGone(R.id.layout_size_sort);
                break;
        }
    }

    private void sortLayoutGone(int id) {

        // The panel closes after 200 ms, and because this is posted before the early return it
        // closes even when the same sort is chosen again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setSortLayout(false);
            }
        }, 200);

        String tempSort = "";
        if (id == R.id.layout_day_sort) {
            tempSort = TIME_SORT;
        } else if (id == R.id.layout_name_sort) {
            tempSort = NAME_SORT;
        } else if (id == R.id.layout_size_sort) {
            tempSort = SIZE_SORT;
        }
        // Picking the sort already in use changes nothing beyond closing the panel.
        if (mSort.equals(tempSort)) return;
        mSort = tempSort;

        iv_day_check.setVisibility(View.INVISIBLE);
        iv_name_check.setVisibility(View.INVISIBLE);
        iv_size_check.setVisibility(View.INVISIBLE);

        if (id == R.id.layout_day_sort) {
            iv_day_check.setVisibility(View.VISIBLE);
        } else if (id == R.id.layout_name_sort) {
            iv_name_check.setVisibility(View.VISIBLE);
        } else if (id == R.id.layout_size_sort) {
            iv_size_check.setVisibility(View.VISIBLE);
        }

        ArrayList<MediaFileData> tempArray = new ArrayList<>();
        // Time order cannot be recovered from a list that is already reordered, so it is rebuilt
        // from mTotalMediaList filtered by mCate; name and size order reorder the adapter's
        // current, already filtered items instead.
        if (mSort.equals(TIME_SORT)) {
            //날짜순인 경우엔 전체 리스트에서 카테고리별로 필터링
            int totalSize = mTotalMediaList.size();
            if (mCate.equals("")) {
                tempArray.addAll(mTotalMediaList);
            } else {
                for (int i=0;i<totalSize;i++) {
                    MediaFileData data = mTotalMediaList.get(i);
                    if (data.cate_code.equals(mCate)) {
                        tempArray.add(data);
                    }
                }
            }
        } else {
            //이름순, 사이즈순(Default : 날짜순)
            tempArray.addAll(mMediaFileAdapter.getMediaFileDataArray());
            Collections.sort(tempArray, new Comparator<MediaFileData>() {
                @Override
                public int compare(MediaFileData data1, MediaFileData data2) {
                    if (mSort.equals(NAME_SORT)) {
                        String name1 = new String(data1.vv_title);
                        String name2 = new String(data2.vv_title);
                        return name1.compareTo(name2);
                    } else {
                        Long size1 = new Long(Long.parseLong(data1.vv_size));
                        Long size2 = new Long(Long.parseLong(data2.vv_size));
                        return size1.compareTo(size2);
                    }
                }
            });
        }
        // Runs on the main thread, unlike setCateSort, but still goes through mInitHandler so
        // every list update follows one path.
        Message msg = Message.obtain(mInitHandler, 1, 0, 0, tempArray);
        mInitHandler.sendMessage(msg);

    }

    @Override
    protected void onDestroy() {
        MLog.d(TAG,"onDestroy()");
        serviceFinishCheck();
        destroyActivityFinishReceiver();


        // Stops the category request thread so a late result does not try to build tabs after the
        // activity is gone.
        if (mCategoryApi != null) {
            mCategoryApi.stopNetworkThread();
        }

        if (mMediaFileActivityReceiver != null) {
            unregisterReceiver(mMediaFileActivityReceiver);
            mMediaFileActivityReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Opens the storage screen before the default back handling closes this activity.
        startMyStorageActivity();
        super.onBackPressed();
    }

    public class MediaFileActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // delete_content takes priority when both flags are set; a missing index extra becomes
            // "-1".
            boolean delete_content = intent.getBooleanExtra("delete_content", false);
            boolean delete_file = intent.getBooleanExtra("delete_file", false);
            int vv_idx = intent.getIntExtra("vv_idx", -1);
            int vf_idx = intent.getIntExtra("vf_idx", -1);
            if (delete_content) {
                delete_content(Integer.toString(vv_idx));
            } else if (delete_file) {
                delete_file(Integer.toString(vv_idx), Integer.toString(vf_idx));
            }
        }

        /**
         * Closes the file drawer and reloads, keeping the current category and sort.
         */
        private void delete_content(String vv_idx) {
            closeFileList();

            startMediaDBThread(true);
        }

        /**
         * Drops the deleted file from the drawer list by vf_idx, closes the drawer once that list
         * is empty, and then reloads the main list so the grouped title reflects the change.
         */
        private void delete_file(String vv_idx, String vf_idx) {

            ArrayList<MediaFileData> tempArray = mMediaFileListAdapter.getMediaFileDataArray();
            int tempSize = tempArray.size();
            for (int i=0;i<tempSize;i++) {
                MediaFileData data = tempArray.get(i);
                if (data.vf_idx.equals(vf_idx)) {
                    mMediaFileListAdapter.notifyItemRemoved(i);
                    tempArray.remove(i);
                    break;
                }
            }
            if (tempArray.size() == 0) {
                closeFileList();
            }
            startMediaDBThread(true);
        }
    }


    private void closeFileList() {
        if (drawer_layout.isDrawerOpen(layout_file_list_menu)) {
            drawer_layout.closeDrawer(layout_file_list_menu);
        }
    }

    private void initFileListMenu() {
        btn_close = (Button)findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer_layout.isDrawerOpen(layout_file_list_menu)) {
                    drawer_layout.closeDrawer(layout_file_list_menu);
                }
            }
        });

        // The drawer starts locked closed so it cannot be swiped open; setFileListMenu unlocks it,
        // and closing it in this class does not lock it again.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout_file_list_menu);

        int scrollPosition = 0;

        if (rv_file_list.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_file_list.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        mFileListLayoutManager = new LinearLayoutManager(this);
        rv_file_list.setLayoutManager(mFileListLayoutManager);
        rv_file_list.scrollToPosition(scrollPosition);

        mMediaFileListAdapter = new MediaFileListAdapter(this, mUnityCommon);
        rv_file_list.setAdapter(mMediaFileListAdapter);

    }

    /**
     * Loads the files of one title on the calling thread; the drawer is filled, unlocked and
     * opened only when at least one row comes back, so an empty result leaves it as it was.
     */
    public void setFileListMenu(String vv_idx) {
        MediaFileDB instance = MediaFileDB.getInstance(getApplicationContext());
        Cursor cursor = instance.select_file_list(vv_idx);
        ArrayList<MediaFileData> tempArray = new ArrayList<>();

        while (cursor.moveToNext()) {
            MediaFileData data = new MediaFileData();
            data.vv_idx = cursor.getString(1);
            data.vv_title = cursor.getString(2);
            data.vm_idx = cursor.getString(3);
            data.vf_idx = cursor.getString(4);
            data.vf_url = cursor.getString(5);
            data.vf_thumb = cursor.getString(6);
            data.vf_size = cursor.getString(7);
            // Each file row shows its own size, vf_size, which must be numeric for Float.valueOf.
            data.stringSize = Util.getTotalSize(Float.valueOf(data.vf_size));
            data.cate_name = cursor.getString(8);
            data.cate_code = cursor.getString(9);
            //getString(10) - vf_title
            //getString(11) - file_path
            data.vf_title = cursor.getString(10);
            data.file_path = cursor.getString(11);
            data.duration = cursor.getString(12);
            data.media_id = cursor.getString(13);
            if ("1".equals(cursor.getString(14))) {
                data.drm_yn = "Y";
            } else {
                data.drm_yn = "N";
            }

            tempArray.add(data);
        }
        cursor.close();

        int tempSize = tempArray.size();
        if (tempSize > 0) {

            mMediaFileListAdapter.initItemList(tempArray);
            mMediaFileListAdapter.notifyDataSetChanged();
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, layout_file_list_menu);
            drawer_layout.openDrawer(layout_file_list_menu);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the file drawer is open, the back key only closes the drawer and the event is
            // not passed to super.onKeyDown.
            if (drawer_layout != null && drawer_layout.isDrawerOpen(layout_file_list_menu)) {
                drawer_layout.closeDrawer(layout_file_list_menu);
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
