/*
 * Shows MediaFileData rows in a RecyclerView and turns taps on each row's buttons into normal
 * playback, VR playback or deletion. The owning MediaFileActivity fills the list through
 * initItemList. onBindViewHolder then tags each row's three buttons with that row's item, so the
 * single onClick handler can recover it. Items whose drm_yn is "Y" go to the activity's DRM check
 * when a vm_idx is stored; otherwise the user gets a login prompt that opens LoginWebActivity for
 * a result. Other items play directly. Deleting an item removes it from the database, this
 * adapter's list, the activity's total list, storage, MediaStore and the VideoPluginManager list,
 * and then sends a broadcast.
 */
package kr.ixvito.bigplayplus.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calveren.videoplugin.VideoPluginManager;
import com.calveren.videoplugin.dto.VideoInfoDto;

import java.io.File;
import java.util.ArrayList;

import jp.zenbevio.UnityCommon;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.activity.LoginWebActivity;
import kr.ixvito.bigplayplus.activity.MediaFileActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.download.DownloadData;
import kr.ixvito.bigplayplus.download.MediaFileDB;
import kr.ixvito.bigplayplus.network.api.BuyActionApi;

/**
 * The adapter is also the click listener for every row's buttons, so one instance handles taps
 * from all view holders.
 */
public class MediaFileListAdapter extends RecyclerView.Adapter<MediaFileListAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Backing list for the rows. initItemList replaces its contents in place and deleteData
     * removes entries from it. getMediaFileDataArray hands out this same instance, so callers see
     * those changes.
     */
    private ArrayList<MediaFileData> mMediaFileListDataArray = new ArrayList<>();
    private MediaFileActivity mAct;
    private LayoutInflater mInflater;

    private UnityCommon mUnityCommon;

    public MediaFileListAdapter(MediaFileActivity act, UnityCommon unityCommon) {
        mAct = act;
        mInflater = LayoutInflater.from(mAct);
        mUnityCommon = unityCommon;
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView tv_title;
        public final TextView tv_time;
        public final TextView tv_size;
        public final Button btn_play;
        public final Button btn_vr;
        public final ImageButton ib_delete;

        /**
         * Looks up the row views once and registers the adapter on the play, VR and delete
         * buttons. The title and time views get no listener.
         */
        public ViewHolder(View view, MediaFileListAdapter adapter) {
            super(view);
            tv_title = view.findViewById(R.id.tv_title);
            tv_time = view.findViewById(R.id.tv_time);
            tv_size = view.findViewById(R.id.tv_size);
            btn_play = view.findViewById(R.id.btn_play);
            btn_vr = view.findViewById(R.id.btn_vr);
            ib_delete = view.findViewById(R.id.ib_delete);

            btn_play.setOnClickListener(adapter);
            btn_vr.setOnClickListener(adapter);
            ib_delete.setOnClickListener(adapter);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only one row layout is used, so every position reports the same view type.
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.media_file_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position){
        // Binding runs again for each recycled holder, which matters because the button tags are
        // what onClick reads. A tag left over from an earlier bind would make a tap act on the
        // wrong item.
        MediaFileData item = mMediaFileListDataArray.get(position);
        viewHolder.tv_title.setText(item.vf_title);
        // Duration and the size string share one text view, separated by a spaced bar. For
        // example, "03:10" and "12MB" give "03:10  |  12MB".
        viewHolder.tv_time.setText(item.duration + "  |  " + item.stringSize);

        viewHolder.btn_play.setTag(item);
        viewHolder.btn_vr.setTag(item);
        viewHolder.ib_delete.setTag(item);
    }
    @Override
    public int getItemCount() {
        return mMediaFileListDataArray.size();
    }

    public ArrayList<MediaFileData> getMediaFileDataArray() {
        return mMediaFileListDataArray;
    }

    /**
     * A null list leaves the current items untouched; any other list replaces the contents. No
     * notify call is made here.
     */
    public void initItemList(ArrayList<MediaFileData> list) {
        if(list != null) {
            mMediaFileListDataArray.clear();
            mMediaFileListDataArray.addAll(list);
        }
    }

    @Override
    public void onClick(View v){
        int view_id = v.getId();
        // The tag is set only on the three buttons the ViewHolder registers, so the cast holds for
        // every view that can reach this listener.
        MediaFileData file_data = (MediaFileData)v.getTag();

        // A view id other than the three buttons falls through and does nothing.
        switch (view_id){
            case R.id.btn_vr:
                startVrPlayer(file_data);
                break;
            case R.id.btn_play:
                startNormalPlayer(file_data);
                break;
            case R.id.ib_delete:
                deleteData(file_data);
                break;
        }
    }

    private void startNormalPlayer(MediaFileData file_data){

        // Comparing from the literal side means a null drm_yn counts as non-DRM and the file plays
        // directly.
        if("Y".equals(file_data.drm_yn)) {
            String vm_idx = App.getPref().getString("vm_idx");
            // When networkCheck returns false, this method takes no further action.
            if(Util.networkCheck(mAct)) {
                // With a non-empty stored vm_idx, the activity's DRM check runs with the VR flag
                // false. Otherwise the login prompt is shown for this file.
                if(!vm_idx.equals("")) {
                    mAct.startDrmCheckApi(mAct, file_data.vf_title, String.valueOf(file_data.vf_size),
                            false, file_data.file_path);
                } else {
                    loginCheck(false, file_data);
                }
            }
        } else {
            Util.mediaPlay(mAct, file_data.file_path);
        }
    }

    private void startVrPlayer(MediaFileData file_data){
        // VR playback first requires the gyro check to pass. When it fails, nothing else happens
        // here.
        if(Util.gyroSensorCheck(mAct)) {
            if ("Y".equals(file_data.drm_yn)) {
                String vm_idx = App.getPref().getString("vm_idx");
                if (Util.networkCheck(mAct)) {
                    if (!vm_idx.equals("")) {
                        // This is the same DRM branch as in normal playback, but with the VR flag
                        // set to true so the activity knows which player to open.
                        mAct.startDrmCheckApi(mAct, file_data.vf_title, String.valueOf(file_data.vf_size), true, file_data.file_path);
                    } else {
                        loginCheck(true, file_data);
                    }
                }
            } else {
                // Non-DRM files go straight to the activity's VR popup with the raw file path and
                // an empty title.
                mAct.showVrPopUp(false, file_data.file_path, "", false);
            }
        }
    }

    private void deleteData(final MediaFileData file_data){
        AlertDialog alertDialog = new AlertDialog.Builder(mAct)
                .setTitle(mAct.getString(R.string.alert))
                .setMessage(mAct.getString(R.string.file_delete))
                .setPositiveButton(mAct.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The database row is removed first, keyed by vf_idx. The in-memory lists,
                        // the file and the MediaStore entry are cleared after it.
                        MediaFileDB.getInstance(mAct.getApplicationContext()).delete(file_data.vf_idx);

                        int size = mMediaFileListDataArray.size();
                        // Only the first entry with a matching vf_idx is removed. The loop breaks
                        // at once because removal shifts later indexes, which the cached size
                        // would no longer match.
                        for(int i = 0; i < size; i++){
                            MediaFileData item = mMediaFileListDataArray.get(i);
                            if(item.vf_idx.equals(file_data.vf_idx)){
                                notifyItemRemoved(i);
                                mMediaFileListDataArray.remove(i);
                                break;
                            }
                        }

                        // The activity keeps its own full list, separate from this adapter's list.
                        // The same vf_idx is dropped from it so the two lists stay in step.
                        ArrayList<MediaFileData> totalMediaList = mAct.getTotalMediaList();
                        int total_list_size = totalMediaList.size();
                        for(int j = 0; j < total_list_size; j++){
                            MediaFileData item = totalMediaList.get(j);
                            if(item.vf_idx.equals(file_data.vf_idx)){
                                totalMediaList.remove(j);
                                break;
                            }
                        }

                        new File(file_data.file_path).delete();
                        // The MediaStore row is matched by passing media_id as the selection
                        // argument for _ID.
                        mAct.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + " = ?", new String[]{file_data.media_id});

                        VideoPluginManager manager = VideoPluginManager.getInstance(mAct);
                        ArrayList<VideoInfoDto> plugin_list = manager.getList();
                        int plugin_size = plugin_list.size();
                        // media_id must parse as a long so it can be compared with the plugin
                        // entries' numeric id.
                        long media_id = Long.parseLong(file_data.media_id);
                        for(int l = 0; l < plugin_size; l++){
                            VideoInfoDto dto = plugin_list.get(l);
                            if(dto.id == media_id){
                                plugin_list.remove(l);
                                // After a match is removed, the manager's total size is set from
                                // the new list length.
                                manager.setTotalSize(plugin_list.size());
                                break;
                            }
                        }

                        // If the adapter's list is now empty, the broadcast carries delete_content
                        // with vv_idx; otherwise it carries delete_file with vf_idx. Both values
                        // are parsed as ints. For example, with two rows, the first deletion sends
                        // delete_file and the second sends delete_content.
                        if(mMediaFileListDataArray.size() == 0){
                            Intent in = new Intent("kr.ixvito.bigplayplus.MediaFileActivity");
                            in.putExtra("delete_content", true);
                            in.putExtra("vv_idx", Integer.parseInt(file_data.vv_idx));
                            mAct.sendBroadcast(in);
                        }else{
                            Intent in = new Intent("kr.ixvito.bigplayplus.MediaFileActivity");
                            in.putExtra("delete_file", true);
                            in.putExtra("vf_idx", Integer.parseInt(file_data.vf_idx));
                            mAct.sendBroadcast(in);
                        }

                    }
                })
                .setNegativeButton(mAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Asks the user to log in before a DRM file can play. OK passes the file's path, title and
     * size to loginStart, and Cancel only closes the dialog.
     */
    private void loginCheck(final boolean vr_player, final MediaFileData file_data){
        AlertDialog alertDialog = new AlertDialog.Builder(mAct)
                .setTitle(mAct.getString(R.string.alert))
                .setMessage(mAct.getString(R.string.login_check))
                .setPositiveButton(mAct.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loginStart(vr_player, file_data.file_path, file_data.vf_title, String.valueOf(file_data.vf_size));
                    }
                })
                .setNegativeButton(mAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Starts LoginWebActivity for a result with drm_check set, the VR flag and the file details as
     * extras. The result returns to mAct under Const.RESULT_LOGIN.
     */
    private void loginStart(boolean vr_player, String path, String title, String size){
        Intent in = new Intent(mAct, LoginWebActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        in.putExtra("drm_check", true);
        in.putExtra("vr_player", vr_player);
        in.putExtra("path", path);
        in.putExtra("vf_title", title);
        in.putExtra("vf_size", size);
        mAct.startActivityForResult(in, Const.RESULT_LOGIN);
        // Passing 0 for both animations turns off the activity transition animation.
        mAct.overridePendingTransition(0, 0);
    }

    /**
     * Builds a new DownloadData from the item's identifying and display fields and attaches it to
     * the request. Any downloadData the request already held is replaced.
     */
    private void initDownloadData(MediaFileData item, BuyActionApi.ReqBuyAction reqData) {
        reqData.downloadData = new DownloadData();
        reqData.downloadData.vv_idx = item.vv_idx;
        reqData.downloadData.vv_title = item.vv_title;
        reqData.downloadData.vm_idx = item.vm_idx;
        reqData.downloadData.vf_idx = item.vf_idx;
        reqData.downloadData.vf_url = item.vf_url;
        reqData.downloadData.vf_thumb = item.vf_thumb;
        reqData.downloadData.vf_size = item.vf_size;
        reqData.downloadData.cate_name = item.cate_name;
        reqData.downloadData.cate_code = item.cate_code;
        reqData.downloadData.vf_title = item.vf_title;
    }
}
