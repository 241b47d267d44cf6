/*
 * Runs a download queue in the background: an in-memory list of DownloadData, rebuilt from
 * DownloadDB on the first start and changed by broadcast commands that DlServiceReceiver
 * dispatches. Starting an item usually goes through a BuyActionApi request with state 2, and
 * getNetworkData routes the reply so the matching item gets its url and calls startDownload. When
 * an item ends, nextDlStart either reports it to DownloadActivity or drops it and requests the
 * next one. A saved file is handed to the media scanner, and once the scan completes MediaThread
 * finds its MediaStore row and records it in MediaFileDB and in the plugin's video list.
 */
package kr.ixvito.bigplayplus.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.Toast;

import com.calveren.videoplugin.VideoPluginManager;
import com.calveren.videoplugin.dto.VideoInfoDto;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.common.StorageService;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.api.BuyActionApi;
import kr.ixvito.bigplayplus.network.api.BuyDownloadApi;
import kr.ixvito.bigplayplus.network.api.PushApi;

import org.json.JSONObject;

/**
 * Foreground-less download manager: holds the in-memory queue mDlDataList mirrored in DownloadDB,
 * takes commands by broadcast on "kr.ixvito.bigplayplus.DownloadService", and reacts to
 * BuyActionApi, BuyDownloadApi and PushApi results through getNetworkData.
 */
public class DownloadService extends Service implements NetworkCommonData.NetworkInterface {

    /**
     * Started on a new thread by mediaFileDBInsert after a scan completes; it matches mFilePath
     * against MediaStore video rows, builds thumbnail, size and duration text for the first match,
     * and stores the result in two places.
     */
    public class MediaThread implements Runnable {

        private String mFilePath = "";
        private SubMediaData mSmData = null;

        public MediaThread(String filePath, SubMediaData smData) {
            mFilePath = filePath;
            mSmData = smData;

        }

        @Override
        public void run() {

            // The query has no selection, so every external video row is read and the match is
            // made in Java by comparing the DATA column.
            Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoPluginManager.videoProjection,
                    null, null, null);
            VideoInfoDto videoDto = new VideoInfoDto();

            // Scanning runs from the last row toward the first and stops at the first row whose
            // DATA equals mFilePath; if no row matches, nothing is written to MediaFileDB or to
            // the plugin list.
            if (videoCursor != null && videoCursor.moveToLast()) {

                int rowId = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
                int rowTitle = videoCursor.getColumnIndex(MediaStore.Video.Media.TITLE);
                int rowPath = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int rowDuration = videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                int rowTaken = videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                int rowModified = videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);

                do {

                    long mediaId = videoCursor.getLong(rowId);
                    String mediaPath = videoCursor.getString(rowPath);
                    int mediaDuration = videoCursor.getInt(rowDuration);

                    if (mediaPath.equals(mFilePath)) {
                        videoDto.id = mediaId;
                        videoDto.title = videoCursor.getString(rowTitle);
                        videoDto.path = mediaPath;
                        videoDto.duration = mediaDuration;
                        videoDto.addedDate = videoCursor.getLong(rowTaken);
                        videoDto.modifiedDate = videoCursor.getLong(rowModified);
                        // The size comes from the file on disk rather than from the MediaStore
                        // row.
                        videoDto.fileSize = new File(videoDto.path).length();
                        videoDto.isDRM = 0;

                        String tmpPath = "";

                        // Only a row that reports duration 0 is checked with getThumbPath; a
                        // non-empty result sends the item down the DRM branch, and any other case
                        // uses the ordinary MediaStore thumbnail branch.
                        if (videoDto.duration == 0) {
                            tmpPath = VideoPluginManager.getThumbPath(videoDto.path);
                        }

                        // DRM 썸네일 처리..
                        if (tmpPath == null || tmpPath.equals("")) {
                            // getThumbnailPathForLocalFile asks MediaStore for a MINI_KIND
                            // thumbnail and returns its stored path; null is turned into "" so the
                            // database row never gets a null thumbnail.
                            videoDto.thumbPath = getThumbnailPathForLocalFile(videoDto.id);
                            if (videoDto.thumbPath == null) {
                                videoDto.thumbPath = "";
                            } else {
                                File thumbFile = new File(videoDto.thumbPath);
                                if (!thumbFile.exists()) {
                                    // When MediaStore lists a thumbnail path but the file is
                                    // missing, a MICRO_KIND frame is taken from the video and
                                    // written as a full-quality JPEG at that listed path.
                                    Bitmap srcBitmap = ThumbnailUtils.createVideoThumbnail(videoDto.path, MediaStore.Images.Thumbnails.MICRO_KIND);
                                    // With no frame nothing is written; thumbPath still points at
                                    // the path. A write failure is only logged.
                                    if (srcBitmap != null) {
                                        try {
                                            FileOutputStream fos = new FileOutputStream(videoDto.thumbPath);
                                            srcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                            fos.close();
                                        } catch (Exception e) {
                                            MLog.d("DownloadService", "MediaThread Exception 2 : "+e);
                                        }
                                    }
                                }
                            }
                        } else {
                            videoDto.isDRM = 1;
                            // DRM thumbnails are cached in the app's private files/thumbs folder
                            // as title_addedDate.jpg, so title "clip" with addedDate 12345 gives
                            // thumbs/clip_12345.jpg; an existing file is reused without decoding.
                            String thumbsDir = getFilesDir().getPath() + "/thumbs";
                            File drmFile = new File(thumbsDir);

                            if (!drmFile.exists()) {
                                // The folder must exist first because FileOutputStream does not
                                // create parent directories.
                                drmFile.mkdirs();
                            }

                            String drmThumbPath = thumbsDir + "/" + videoDto.title + "_" + videoDto.addedDate + ".jpg";

                            File fileCacheItem = new File(drmThumbPath);

                            if (!fileCacheItem.exists()) {
                                Bitmap srcBitmap = VideoPluginManager.getStreamingThumbnail(Uri.parse(tmpPath));

                                if (srcBitmap != null) {
                                    try {
                                        FileOutputStream drmfos = new FileOutputStream(drmThumbPath);
                                        srcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, drmfos);
                                        drmfos.close();
                                    } catch (Exception e) {
                                        MLog.d("DownloadService", "MediaThread Exception 1 : "+e);
                                    }
                                }
                            }

                            videoDto.thumbPath = drmThumbPath;

                            MediaMetadataRetriever m = new MediaMetadataRetriever();
                            // The retriever opens the same tmpPath that supplied the streaming
                            // thumbnail, passed as a URI string with empty headers.
                            m.setDataSource(Uri.parse(tmpPath).toString(), new HashMap<String, String>());

                            // The DRM duration comes from the retriever instead of MediaStore; a
                            // missing duration key leaves it 0, as MediaStore gave.
                            String drmDuration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            videoDto.duration = drmDuration == null ? 0 : Integer.valueOf(drmDuration);
                            try {
                                m.release();
                            } catch (Exception e) {
                                MLog.d("DownloadService", "MediaThread Exception 3 : "+e);
                            }

                            VideoPluginManager.drmThumbClose();
                        }

                        // stringFileSize is the display text made by Util.getTotalSize from the
                        // on-disk byte count.
                        videoDto.stringFileSize = Util.getTotalSize(videoDto.fileSize);

                        // Duration in milliseconds is split into h:m:s; for 3725000 ms, hour is 1,
                        // minute is 62 % 60 = 2 and seconds is 3725 % 60 = 5, giving "01:02:05".
                        // Hours are not wrapped, so 100 hours or more print three digits.
                        long hour = videoDto.duration / 3600000l;
                        long minute = ((videoDto.duration / 60000l) % 60);
                        long seconds = ((videoDto.duration / 1000l) % 60);

                        String getHour = "";
                        // Each part below 10 gets a leading zero, and each step appends to the
                        // previous string, so getSeconds holds the full hh:mm:ss text.
                        if (hour < 10l) {
                            getHour = "0" + hour;
                        }
                        else {
                            getHour = hour + "";
                        }

                        String getMinute = "";
                        if (minute < 10l) {
                            getMinute = getHour + ":0" + minute;
                        }
                        else {
                            getMinute = getHour + ":" + minute;
                        }

                        String getSeconds = "";
                        if (seconds < 10l) {
                            getSeconds = getMinute + ":0" + seconds;
                        }
                        else {
                            getSeconds = getMinute + ":" + seconds;
                        }

                        // The row combines the server fields carried in mSmData with the local
                        // path, thumbnail path, duration text, MediaStore id and the DRM flag
                        // worked out above.
                        MediaFileDB mediaFileDB = MediaFileDB.getInstance(getApplicationContext());
                        mediaFileDB.insert(mSmData.vv_idx, mSmData.vv_title, mSmData.vm_idx, mSmData.vf_idx, mSmData.vf_url,
                                videoDto.thumbPath, mSmData.vf_size, mSmData.cate_name, mSmData.cate_code, mSmData.vf_title,
                                mFilePath, getSeconds, String.valueOf(mediaId), String.valueOf(videoDto.isDRM), mSmData.vv_thumb);

                        videoDto.stringDuration = getSeconds;

                        // The new entry is put at index 0 of the list that getList returns, and
                        // the total is then set to that list's size so the two stay equal.
                        VideoPluginManager videoPlugInMgr = VideoPluginManager.getInstance(getApplicationContext());
                        ArrayList<VideoInfoDto> videoList = videoPlugInMgr.getList();
                        videoList.add(0, videoDto);

                        videoPlugInMgr.setTotalSize(videoList.size());

                        // Leaving the loop after the first match means a path listed twice in
                        // MediaStore is recorded once.
                        break;
                    }

                } while (videoCursor.moveToPrevious());
            }

            // The cursor is closed whether or not a row matched.
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
    }
    
    /**
     * Each broadcast is handled by the first set flag in the else-if order below, so an intent
     * with both progress_pause and progress_delete only pauses. Registered without a handler, it
     * runs on the main thread.
     */
    public class DlServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            DownloadDB dlDB = getDownloadDB();

            boolean isInsertList = intent.getBooleanExtra("insert_list", false);
            boolean isGetDownloadList = intent.getBooleanExtra("get_download_list", false);
            boolean isProgressUpdate = intent.getBooleanExtra("progress_update", false);
            boolean isDlActDestroy = intent.getBooleanExtra("dl_act_destroy", false);
            boolean isNextDownload = intent.getBooleanExtra("next_download", false);
            boolean isDownloadStart = intent.getBooleanExtra("download_start", false);
            boolean isProgressPause = intent.getBooleanExtra("progress_pause", false);
            boolean isProgressDelete = intent.getBooleanExtra("progress_delete", false);

            // These extras are read for every broadcast but used only by the next_download,
            // download_start, pause and delete branches; they are null when absent.
            final String vf_idx = intent.getStringExtra("vf_idx");
            final String vf_url = intent.getStringExtra("vf_url");
            final String vv_thumb = intent.getStringExtra("vv_thumb");

            if (isInsertList) {
                insertList(dlDB, intent);
            } else if(isGetDownloadList) {
                getDownloadList();
            } else if(isProgressUpdate) {
                progressUpdate();
            } else if(isDlActDestroy) {
                dlActDestroy();
            } else if(isNextDownload) {
                nextDownload(vf_idx);
            } else if(isDownloadStart) {
                downloadStart(vf_idx, vf_url, vv_thumb);
            } else if(isProgressPause) {
                progressPause(vf_idx);
            } else if(isProgressDelete) {
                progressDelete(vf_idx, dlDB);
            }

        }

        /**
         * Appends the received items to the queue and to DownloadDB, then picks at most one to
         * start: the first new item if the queue was empty; if nothing is in dl_progress, the last
         * queue item when delete_data_add is set, otherwise the first idle or paused one; if a
         * download is already running, it only opens the activity when asked.
         */
        private void insertList(DownloadDB dlDB, Intent intent) {
            ArrayList<DownloadData> list = intent.getParcelableArrayListExtra("dlDataList");
            boolean deleteDataAdd = intent.getBooleanExtra("delete_data_add", false);
            boolean startMethodCall = intent.getBooleanExtra("start_activity", false);

            if (list != null) {

                // Measured before addAll, so it reflects the queue as it was before this
                // broadcast.
                boolean wasQueueEmpty;

                if (mDlDataList.size() == 0)
                    wasQueueEmpty = true;
                else
                    wasQueueEmpty = false;

                mDlDataList.addAll(list);

                int size = list.size();

                for (int i=0; i<size; i++) {
                    DownloadData data = list.get(i);
                    dlDB.insert(data.vv_idx, data.vv_title, data.vm_idx, data.vf_idx, data.vf_url, data.vf_thumb,
                            data.vf_size, data.cate_name, data.cate_code, data.vf_title, data.file_path,
                            data.dl_state, data.dl_file_size, data.vv_thumb);
                }

                if (wasQueueEmpty) {
                    DownloadData data = list.get(0);

                    // When storage is full, the download screen is opened only if start_activity
                    // was set, and nothing starts; when it is not full, the BuyAction request
                    // carries the start_activity flag on to startDownload.
                    if (Util.checkMemoryFull(data.vf_size) && startMethodCall) {
                        startDownloadActivity();
                    } else if (!Util.checkMemoryFull(data.vf_size)) {
                        startBuyActionApi(data, startMethodCall);
                    }
                } else {

                    // 다운로드 중인 데이터가 있는지 유무 판단 flag
                    boolean existDownloadData = false;
                    size = mDlDataList.size();

                    for (int i=0; i<size; i++) {
                        DownloadData data = mDlDataList.get(i);

                        if (data.dl_state.equals("dl_progress")) {
                            existDownloadData = true;
                            break;
                        }
                    }

                    if (!existDownloadData) {
                        if (deleteDataAdd) {
                            size = mDlDataList.size();
                            DownloadData data = mDlDataList.get(size-1);

                            if (Util.checkMemoryFull(data.vf_size) && startMethodCall) {
                                startDownloadActivity();
                            } else if(!Util.checkMemoryFull(data.vf_size)) {
                                // This branch calls startDownload directly with the item's stored
                                // vf_url, skipping the BuyActionApi round trip that the other
                                // branches make.
                                data.startDownload(DownloadService.this, startMethodCall);
                            }
                        } else {
                            size = mDlDataList.size();

                            for (int i=0; i<size; i++) {
                                DownloadData data = mDlDataList.get(i);

                                if (data.dl_state.equals("dl_idle") || data.dl_state.equals("dl_pause")) {
                                    if (Util.checkMemoryFull(data.vf_size) && startMethodCall) {
                                        startDownloadActivity();
                                    } else if (!Util.checkMemoryFull(data.vf_size)){
                                        startBuyActionApi(data, startMethodCall);
                                    }
                                    // The loop stops at the first idle or paused item even when
                                    // storage is full, so later items are not tried.
                                    break;
                                }
                            }
                        }
                    } else {
                        if (startMethodCall)
                            startDownloadActivity();
                    }
                }
            }
        }

        /**
         * Asks WebIntroActivity, by broadcast, to open the download screen.
         */
        private void startDownloadActivity() {
            Intent intent = new Intent("kr.ixvito.bigplayplus.WebIntroActivity");
            intent.putExtra("dl_act_start", true);
            sendBroadcast(intent);
        }
        
        private void getDownloadList() {

            // With mDlActStart set, nextDlStart reports finished items to DownloadActivity instead
            // of moving on by itself; dlActDestroy clears it again.
            mDlActStart = true;
            Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadActivity");
            intent.putExtra("mDlDataList", mDlDataList);
            intent.putExtra("insert_list", true);
            sendBroadcast(intent);
        }

        /**
         * Marks every queued item to send progress updates; dlActDestroy turns the same flag off
         * when the screen goes away.
         */
        private void progressUpdate() {

            int size = mDlDataList.size();

            for (int i=0; i<size; i++) {
                DownloadData dlData = mDlDataList.get(i);
                dlData.mProgressUpdate = true;
            }
        }
        
        private void dlActDestroy() {
            mDlActStart = false;

            int size = mDlDataList.size();

            for (int i=0; i<size; i++) {
                DownloadData dlData = mDlDataList.get(i);
                dlData.mProgressUpdate = false;
            }
        }
        
        /**
         * Takes the url and thumbnail from the broadcast instead of from a BuyActionApi reply;
         * nothing happens when no item has this vf_idx or when storage is full.
         */
        private void downloadStart(String vf_idx, String vf_url, String vv_thumb) {
            int size = mDlDataList.size();

            for (int i=0; i<size; i++) {
                DownloadData data = mDlDataList.get(i);
                
                if(data.vf_idx.equals(vf_idx)) {

                    data.vf_url = vf_url;
                    data.vv_thumb = vv_thumb;
                    
                    if(!Util.checkMemoryFull(data.vf_size)) {
                        data.startDownload(DownloadService.this, false);
                    }

                    break;
                }
            }
        }

        /**
         * Only the first item with this vf_idx is stopped through stopThread; a non-matching
         * vf_idx does nothing.
         */
        private void progressPause(String vf_idx) {
            int size = mDlDataList.size();

            for (int i=0; i<size; i++) {
                DownloadData data = mDlDataList.get(i);

                if(data.vf_idx.equals(vf_idx)) {

                    data.stopThread();
                    break;
                }
            }
        }
        
        /**
         * Removes the item from the queue, deletes its local file and its DB row. If it was the
         * one downloading, the first idle or paused item left is requested through BuyActionApi;
         * otherwise, or when none is waiting, DownloadActivity gets dl_btn_enable_check.
         */
        private void progressDelete(String vf_idx, DownloadDB dlDB) {

            int afterRemove = 0;

            int size = mDlDataList.size();

            for (int i=0; i<size; i++) {
                DownloadData data = mDlDataList.get(i);

                if(data.vf_idx.equals(vf_idx)) {
                    if (data.dl_state.equals("dl_progress")) {
                        data.stopThread();
                        afterRemove = 1;
                    }

                    String filePath = data.file_path;

                    // Right after this removal the outer loop is left through the break below, so
                    // the index shift caused by remove does not affect it; the inner loop reuses i
                    // only after that.
                    mDlDataList.remove(i);
                    new File(filePath).delete();
                    dlDB.delete(vf_idx);

                    boolean downloadStart = false;

                    if (afterRemove == 1) {
                        
                        size = mDlDataList.size();
                        
                        for (i=0; i<size; i++) {
                            DownloadData nextData = mDlDataList.get(i);
                            
                            if (nextData.dl_state.equals("dl_idle") || 
                                    nextData.dl_state.equals("dl_pause")) {
                                startBuyActionApi(nextData, false);
                                downloadStart = true;
                                break;
                            }
                        }
                    }

                    if (!downloadStart) {
                        Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadActivity");
                        intent.putExtra("dl_btn_enable_check", true);
                        sendBroadcast(intent);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Server metadata for a finished file, passed from the download through the media scan to the
     * MediaFileDB row; every field starts as "" rather than null, and new instances come from
     * getSubMediaData.
     */
    public class SubMediaData {
        public String vv_idx = "";
        public String vv_title = "";
        public String vm_idx = "";
        public String vf_idx = "";
        public String vf_url = "";
        public String vf_size = "";
        public String cate_name = "";
        public String cate_code = "";
        public String vf_title = "";
        public String vv_thumb = "";
    }

    private static final String TAG = "DownloadService";

    /**
     * Queue in processing order; it stays null until init runs and is set to null again by
     * dbClose.
     */
    private ArrayList<DownloadData> mDlDataList;

    // Receiver
    private DlServiceReceiver mDlServiceReceiver;

    private BuyActionApi mBuyActionApi;
    private BuyDownloadApi mBuyDownloadApi;
    private PushApi mPushApi;

    /**
     * Makes onStartCommand run init only once per service instance, so the receiver is registered
     * and the queue loaded a single time.
     */
    private boolean mInit = false;
    private boolean mDlActStart = false;

    /**
     * Holds the connection used by the scan callback; each mediaScanning call replaces it.
     */
    private MediaScannerConnection mMediaScanner;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stopping here leads to onDestroy, which runs end() to save the running item and
        // unregister the receiver.
        stopSelf();
    }
    
    private void init() {

        MLog.d(TAG, "init()");

        mInit = true;

        mDlServiceReceiver = new DlServiceReceiver();
        IntentFilter dlServiceFilter = new IntentFilter("kr.ixvito.bigplayplus.DownloadService");
        // From Android 13 the receiver is registered as not exported, so it takes these commands
        // only from broadcasts sent inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDlServiceReceiver, dlServiceFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDlServiceReceiver, dlServiceFilter);
        }

        initDlDataList();

        mBuyActionApi = new BuyActionApi(this);
        mBuyDownloadApi = new BuyDownloadApi(this);
        mPushApi = new PushApi(this);
        // Asks for the push status right away; the reply comes back to setPushApi through
        // getNetworkData.
        mPushApi.start(false, false, false);
    }

    public void initDlDataList() {

        mDlDataList = new ArrayList<DownloadData>();
        
        String vv_idx, vv_title, vm_idx, vf_idx, vf_url, vf_thumb, vf_size, cate_name, cate_code, vf_title, file_path, dl_state, dl_file_size, vv_thumb;
        
        // Columns are read by fixed positions 1 to 14, skipping 0, so this order has to match the
        // DownloadDB table; dl_state is restored as stored, so an item paused by end() comes back
        // as dl_pause.
        Cursor cursor = DownloadDB.getInstance(getApplicationContext()).select();

        while (cursor.moveToNext()) {

            vv_idx = cursor.getString(1);
            vv_title = cursor.getString(2);
            vm_idx = cursor.getString(3);
            vf_idx = cursor.getString(4);
            vf_url = cursor.getString(5);
            vf_thumb = cursor.getString(6);
            vf_size = cursor.getString(7);
            cate_name = cursor.getString(8);
            cate_code = cursor.getString(9);
            vf_title = cursor.getString(10);
            file_path = cursor.getString(11);
            dl_state = cursor.getString(12);
            dl_file_size = cursor.getString(13);
            vv_thumb = cursor.getString(14);

            DownloadData data = new DownloadData();
            data.vv_idx = vv_idx;
            data.vv_title = vv_title;
            data.vm_idx = vm_idx;
            data.vf_idx = vf_idx;
            data.vf_url = vf_url;
            data.vf_thumb = vf_thumb;
            data.vf_size = vf_size;
            data.cate_name = cate_name;
            data.cate_code = cate_code;
            data.vf_title = vf_title;
            data.file_path = file_path;
            data.dl_state = dl_state;
            data.dl_file_size = dl_file_size;
            data.vv_thumb = vv_thumb;
            
            mDlDataList.add(data);
        }
        cursor.close();
    }

    private DownloadDB getDownloadDB() {
        DownloadDB downloadDB = DownloadDB.getInstance(getApplicationContext());
        return downloadDB;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MLog.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        MLog.d(TAG, "onStartCommand");

        // Later starts only return START_STICKY and ignore their extras; intent is null when the
        // system restarts the sticky service.
        if (mInit == false) {
            init();
            
            if (intent != null) {
                boolean webIntroInsert = intent.getBooleanExtra("web_intro_insert", false);
                boolean dlExist = intent.getBooleanExtra("dlExist", false);
                boolean mediaExist = intent.getBooleanExtra("mediaExist", false);

                // Items from the intro screen are sent back to this service's own receiver with
                // insert_list and start_activity set, so they go through insertList like any other
                // addition.
                if (webIntroInsert) {
                    ArrayList<DownloadData> list = intent.getParcelableArrayListExtra("dlDataList");
                    final Intent sendIntent = new Intent("kr.ixvito.bigplayplus.DownloadService");
                    sendIntent.putExtra("dlDataList", list);
                    sendIntent.putExtra("insert_list", true);
                    sendIntent.putExtra("start_activity", true);
                    sendBroadcast(sendIntent);

                } else if (dlExist) {
                    Intent sendIntent = new Intent("kr.ixvito.bigplayplus.WebIntroActivity");
                    sendIntent.putExtra("dl_act_start", true);
                    sendBroadcast(sendIntent);

                } else if (mediaExist){
                    Intent sendIntent = new Intent("kr.ixvito.bigplayplus.WebIntroActivity");
                    sendIntent.putExtra("media_act_start", true);
                    sendBroadcast(sendIntent);
                }
            }
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {

        MLog.d(TAG, "onDestroy()");

        end();
        super.onDestroy();
    }

    /**
     * Saves the first running item as dl_pause together with its downloaded size, then stops
     * StorageService, closes MediaFileDB, clears vm_idx unless login_maintain is set, stops the
     * three network threads and unregisters the receiver.
     */
    private void end() {
        
        MLog.d(TAG, "end()");
        
        if(mDlDataList != null) {
            int size = mDlDataList.size();

            for (int i=0; i<size; i++) {
                DownloadData data = mDlDataList.get(i);

                if (data.dl_state.equals("dl_progress")) {
                    data.dl_state = "dl_pause";
                    // State and size are written before dbClose sets the list to null; the break
                    // right after is needed because a further pass would read the list after it
                    // became null.
                    getDlDB().update_dl_state(data.dl_state, data.vf_idx);
                    getDlDB().update_dl_file_size(data.dl_file_size, data.vf_idx);
                    dbClose();
                    data.stopThread();
                    break;
                }
            }
        }

        stopService(new Intent(this, StorageService.class));

        MediaFileDB.getInstance(getApplicationContext()).close();
        
        PreferenceManager pref = App.getPref();
        
        if(!pref.getBoolean("login_maintain")) {
            pref.setString("vm_idx", "");
        }

        if (mBuyActionApi != null) mBuyActionApi.stopNetworkThread();
        if (mBuyDownloadApi != null) mBuyDownloadApi.stopNetworkThread();
        if (mPushApi != null) mPushApi.stopNetworkThread();

        if (mDlServiceReceiver != null) {
            unregisterReceiver(mDlServiceReceiver);
            mDlServiceReceiver = null;
        }

    }

    /**
     * Closes DownloadDB and drops the queue; after this, getDlDataList returns null.
     */
    public void dbClose() {
        DownloadDB dlDB = getDownloadDB();
        if(dlDB != null) dlDB.close();
        if (mDlDataList != null) {
            mDlDataList.clear();
            mDlDataList = null;
        }
    }

    /**
     * Sends each reply to its handler by API name; replies from any other API are ignored.
     */
    @Override
    public void getNetworkData(JSONObject json, String api, BaseObj data, String code, String message) {
        
        if ("buy_action.php".equals(api)) {
            setBuyActionApi(json, data, message);
        } else if("buy_filelist.php;download".equals(api)) {
            setBuyDownloadApi(json);
        } else if("comm.php".equals(api)) {
            setPushApi(json, data);
        }
    }

    /**
     * Only the getPushStatus request is handled; when the parsed status is "Y", PushApi is started
     * a second time with different flags.
     */
    private void setPushApi(JSONObject json, BaseObj data) {

        if (json != null) {
            PushApi.ReqPush reqData = (PushApi.ReqPush) data;

            if(reqData.flag.equals("getPushStatus")) {
                mPushApi.getData(json, false);

                if("Y".equals(mPushApi.getPushStatus())) {
                    mPushApi.start(true, true, false);
                }
            }
        }
    }

    /**
     * A null parsed reply shows the server message as a toast. For a state 2 request, the matching
     * item takes vf_url from the reply and vv_thumb from the request, and the download starts only
     * if storage is not full.
     */
    private void setBuyActionApi(JSONObject json, BaseObj data, String message) {

        BuyActionApi.RespBuyAction respData = mBuyActionApi.getData(json);
        BuyActionApi.ReqBuyAction reqData = (BuyActionApi.ReqBuyAction) data;

        if(respData != null) {
            
            String vf_idx = reqData.vf_idx;

            if (reqData.state == 2) {  // 다운로드 실행

                int size = mDlDataList.size();

                for (int i=0; i<size; i++) {
                    DownloadData dlData = mDlDataList.get(i);

                    if (dlData.vf_idx.equals(vf_idx)) {

                        dlData.vf_url = respData.vf_url;
                        dlData.vv_thumb = reqData.vv_thumb;

                        if(!Util.checkMemoryFull(dlData.vf_size)) {
                            dlData.startDownload(DownloadService.this, reqData.start_activity);
                        }

                        break;
                    }
                }
            }
        }
        else {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A non-empty file list is sent back to this service's receiver as insert_list without
     * start_activity, so items are queued and may start, but the download screen is not opened.
     */
    private void setBuyDownloadApi(JSONObject json) {
        
        ArrayList<DownloadData> list = mBuyDownloadApi.getData(json);
        
        if(list.size() > 0) {
            Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadService");
            intent.putExtra("dlDataList", list);
            intent.putExtra("insert_list", true);
            sendBroadcast(intent);
        }
    }
    
    /**
     * State 2 is the value setBuyActionApi checks before starting the item, and start_activity is
     * carried so the reply can pass it on to startDownload.
     */
    public void startBuyActionApi(DownloadData data, boolean startMethodCall) {
        BuyActionApi.ReqBuyAction reqData = mBuyActionApi.getReqBuyAction();
        reqData.vv_idx = data.vv_idx;
        reqData.vf_idx = data.vf_idx;
        reqData.vv_thumb = data.vv_thumb;
        reqData.state = 2;
        reqData.start_activity = startMethodCall;
        mBuyActionApi.start(reqData, false);
    }

    /**
     * With the download screen open, the finished item is reported to it as download_end; the
     * receiver's next_download command then reaches the same nextDownload used here when the
     * screen is closed.
     */
    public void nextDlStart(DownloadData endData) {

        MLog.d("DownloadService", "mDlActStart : " + mDlActStart);

        if(mDlActStart) {
            Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadActivity");
            intent.putExtra("download_end", true);
            intent.putExtra("vf_idx", endData.vf_idx);
            sendBroadcast(intent);
        } else {
            nextDownload(endData.vf_idx);
        }
    }
    
    /**
     * Drops the finished item from the queue and DB and requests the new first item. With no
     * match, no item and no row is dropped.
     */
    private void nextDownload(String vf_idx) {
        DownloadDB dlDB = getDownloadDB();
        DownloadData endData = null;
        
        int size = mDlDataList.size();
        
        for (int i=0; i<size; i++) {
            endData = mDlDataList.get(i);
            if (endData.vf_idx.equals(vf_idx)) {
                mDlDataList.remove(endData);
                dlDB.delete(endData.vf_idx);
                break;
            }
        }
        
        // The request is for the new first item whatever its dl_state, unlike insertList, which
        // looks for idle or paused items; the storage check only happens when the reply arrives.
        if (mDlDataList.size() > 0) {
            DownloadData data = mDlDataList.get(0);

            BuyActionApi.ReqBuyAction reqData = mBuyActionApi.getReqBuyAction();
            reqData.vv_idx = data.vv_idx;
            reqData.vf_idx = data.vf_idx;
            reqData.vv_thumb = data.vv_thumb;
            reqData.state = 2;
            mBuyActionApi.start(reqData, false);
        }
    }

    /**
     * The file to scan is destDirPath joined with vf_title, so vf_title must be the saved file
     * name.
     */
    public void setMediaFileDBInsert(String destDirPath, SubMediaData data) {
        mediaScanning(getApplicationContext(), destDirPath + "/" + data.vf_title, data);
    }

    public DownloadDB getDlDB() {
        return getDownloadDB();
    }

    public ArrayList<DownloadData> getDlDataList() {
        return mDlDataList;
    }

    public SubMediaData getSubMediaData() {
        return new SubMediaData();
    }

    /**
     * Connecting calls onMediaScannerConnected, which scans tempPath; onScanCompleted then passes
     * the same path and data to mediaFileDBInsert, so the MediaStore row exists before MediaThread
     * looks for it.
     */
    private void mediaScanning(Context context, final String tempPath, final SubMediaData subMediaData)
    {
        MediaScannerConnection.MediaScannerConnectionClient mediaClient = new MediaScannerConnection.MediaScannerConnectionClient() {

            @Override
            public void onMediaScannerConnected() {
                mMediaScanner.scanFile(tempPath, null);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                mediaFileDBInsert(tempPath, subMediaData);
            }
        };
        mMediaScanner = new MediaScannerConnection(context, mediaClient);
        mMediaScanner.connect();
    }

    private void mediaFileDBInsert(String filePath, SubMediaData smData) {

        MLog.d("DownloadService", "filePath : " + filePath);

        // A new thread runs the MediaStore queries, bitmap encoding and database insert so they do
        // not block the scanner callback.
        new Thread(new MediaThread(filePath, smData)).start();
    }

    private String getThumbnailPathForLocalFile(long fileId) {
        String[] arrThumbCol = {MediaStore.Video.Thumbnails.DATA };
        ContentResolver crThumb = getContentResolver();
        // The return value is not used; the call asks MediaStore to make the MINI_KIND thumbnail
        // so the query below can find its row by VIDEO_ID.
        MediaStore.Video.Thumbnails.getThumbnail(crThumb, fileId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        Cursor thumbCur = crThumb.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, arrThumbCol, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + fileId, null, null);

        // The thumbnail cursor is closed on both return paths; null is returned when no
        // thumbnail row exists.
        if(thumbCur.moveToFirst()) {
            final int thumbColumn = thumbCur.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
            String thumbPath = thumbCur.getString(thumbColumn);
            thumbCur.close();
            return thumbPath;
        }

        thumbCur.close();
        return null;
    }
}
