package kr.ixvito.bigplayplus.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.calveren.videoplugin.VideoPluginManager;
import com.calveren.videoplugin.dto.VideoInfoDto;

import java.io.File;
import java.util.ArrayList;

import jp.zenbevio.UnityCommon;

import kr.ixvito.bigplayplus.GlideApp;
import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.activity.LoginWebActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.common.VrIntroDialog;
import kr.ixvito.bigplayplus.download.MediaFileDB;

/**
 * The adapter is also the click listener for the buttons of every row.
 */
public class MyStorageAdapter extends RecyclerView.Adapter<MyStorageAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Backing list for the rows. It is replaced in place by initItemList and shrunk by
     * deleteMyStorageData. getMyStorageDataArray returns this same instance.
     */
    private ArrayList<VideoInfoDto> mMyStorageDataArray = new ArrayList<>();
    private MyStorageActivity mAct;
    private LayoutInflater mInflater;
    /**
     * Receives the URL that showVrPopUp builds when the dialog's VR button is pressed.
     */
    private UnityCommon mUnityCommon;

    public MyStorageAdapter(MyStorageActivity act, UnityCommon unityCommon) {
        mAct = act;
        mInflater = LayoutInflater.from(mAct);
        mUnityCommon = unityCommon;
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iv_vr_img;
        public final TextView tv_title;
        public final TextView tv_time;
        public final TextView tv_size;
        public final Button btn_play;
        public final Button btn_vr;
        public final Button btn_delete;
        public final ImageView iv_drm_icon;

        /**
         * Looks up all row views once and registers the adapter on the play, VR and delete
         * buttons. The title's own listener is attached in onBindViewHolder instead.
         */
        public ViewHolder(View view, MyStorageAdapter adapter) {
            super(view);
            iv_vr_img = view.findViewById(R.id.iv_vr_img);
            tv_title = view.findViewById(R.id.tv_title);
            tv_time = view.findViewById(R.id.tv_time);
            tv_size = view.findViewById(R.id.tv_size);
            btn_play = view.findViewById(R.id.btn_play);
            btn_vr = view.findViewById(R.id.btn_vr);
            btn_delete = view.findViewById(R.id.btn_delete);
            iv_drm_icon = view.findViewById(R.id.iv_drm_icon);

            btn_play.setOnClickListener(adapter);
            btn_vr.setOnClickListener(adapter);
            btn_delete.setOnClickListener(adapter);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.my_storage_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position){
        VideoInfoDto dto = mMyStorageDataArray.get(position);
        if (dto.thumbPath != null && !dto.thumbPath.equals("")) {
            GlideApp.with(mAct).load("file://" + dto.thumbPath)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .into(viewHolder.iv_vr_img);
        } else {
            // Without a thumbnail path, no_image is set explicitly so a recycled holder does not
            // keep another row's picture.
            viewHolder.iv_vr_img.setImageResource(R.drawable.no_image);
        }

        viewHolder.tv_title.setText(dto.title);
        viewHolder.tv_time.setText(dto.stringDuration);
        viewHolder.tv_size.setText(dto.stringFileSize);
        // Each bind resets the title to end truncation and unselected, so a recycled row never
        // carries over another item's running marquee.
        viewHolder.tv_title.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.tv_title.setSelected(false);
        // Tapping the title switches between truncated and scrolling text. setSelected(true) is
        // what makes a MARQUEE TextView scroll when it lacks focus, and setSelected(false) stops
        // it.
        viewHolder.tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewHolder.tv_title.getEllipsize() == TextUtils.TruncateAt.MARQUEE){
                    viewHolder.tv_title.setEllipsize(TextUtils.TruncateAt.END);
                    viewHolder.tv_title.setSelected(false);
                } else {
                    viewHolder.tv_title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    viewHolder.tv_title.setSelected(true);
                }
            }
        });
        // The DRM icon shows only when isDRM is exactly 1; any other value hides it.
        int drm_visibility = View.GONE;
        if (dto.isDRM == 1) {
            drm_visibility = View.VISIBLE;
        }
        viewHolder.iv_drm_icon.setVisibility(drm_visibility);
        viewHolder.btn_play.setTag(dto);
        viewHolder.btn_vr.setTag(dto);
        viewHolder.btn_delete.setTag(dto);
    }
    @Override
    public int getItemCount() {
        return mMyStorageDataArray.size();
    }

    public ArrayList<VideoInfoDto> getMyStorageDataArray() {
        return mMyStorageDataArray;
    }

    /**
     * A null list keeps the current rows; any other list replaces them. The caller must refresh
     * the view because no notify call is made here.
     */
    public void initItemList(ArrayList<VideoInfoDto> list) {
        if(list != null) {
            mMyStorageDataArray.clear();
            mMyStorageDataArray.addAll(list);
        }
    }

    @Override
    public void onClick(View v){
        int view_id = v.getId();
        VideoInfoDto dto = (VideoInfoDto)v.getTag();

        // Taps from any other view id do nothing.
        switch (view_id){
            case R.id.btn_vr:
                startVrPlayer(dto);
                break;
            case R.id.btn_play:
                startNormalPlayer(dto);
                break;
            case R.id.btn_delete:
                deleteMyStorageData(dto);
                break;
        }
    }

    /**
     * Starts LoginWebActivity for a result with drm_check set, the VR flag and the file details.
     * The result returns to mAct under Const.RESULT_LOGIN, and 0, 0 turns off the transition
     * animation.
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
        mAct.overridePendingTransition(0, 0);
    }

    private void startNormalPlayer(VideoInfoDto dto){
        String uri = "file://" + dto.path;

        if(dto.isDRM == 1){
            // Without a network connection, a DRM tap ends here.
            if(Util.networkCheck(mAct)) {
                String vm_idx = App.getPref().getString("vm_idx");
                // With a non-empty stored vm_idx, the activity's DRM check runs with the VR flag
                // false. Otherwise the user is asked to log in.
                if(!vm_idx.equals("")) {
                    mAct.startDrmCheckApi(mAct, dto.title, String.valueOf(dto.fileSize), false, dto.path);
                }else {
                    loginCheck(false, dto);
                }
            }
        } else {
            Util.mediaPlay(mAct, uri);
        }
    }

    private void startVrPlayer(VideoInfoDto dto){
        // The gyro check must pass before any VR path is taken.
        if(Util.gyroSensorCheck(mAct)) {
            if (dto.isDRM == 1) {
                if (Util.networkCheck(mAct)) {
                    String vm_idx = App.getPref().getString("vm_idx");
                    if (!vm_idx.equals("")) {
                        mAct.startDrmCheckApi(mAct, dto.title, String.valueOf(dto.fileSize), true, dto.path);
                    } else {
                        loginCheck(true, dto);
                    }
                }
            } else {
                // Non-DRM files open this adapter's own VR dialog with drm false, so the empty
                // title does not reach the URL.
                showVrPopUp(false, dto.path, "");
            }
        }
    }

    /**
     * On OK, the entry's path, title and size go to loginStart; Cancel only closes the dialog.
     */
    private void loginCheck(final boolean vr_player, final VideoInfoDto dto){
        AlertDialog alertDialog = new AlertDialog.Builder(mAct)
                .setTitle(mAct.getString(R.string.alert))
                .setMessage(mAct.getString(R.string.login_check))
                .setPositiveButton(mAct.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loginStart(vr_player, dto.path, dto.title, String.valueOf(dto.fileSize));
                    }
                })
                .setNegativeButton(mAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    public void showVrPopUp(final boolean drm, final String path, final String title) {
        final VrIntroDialog dlg = new VrIntroDialog(mAct);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                String url;
                if(drm) {
                    url = path + "," + title;
                } else {
                    url = "file://" + path;
                }
                //url 전달
                mUnityCommon.nativeIntent(url, 1);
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

    private void deleteMyStorageData(final VideoInfoDto dto){
        AlertDialog alertDialog = new AlertDialog.Builder(mAct)
                .setTitle(mAct.getString(R.string.alert))
                .setMessage(mAct.getString(R.string.file_delete))
                .setPositiveButton(mAct.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The file on storage is removed first, followed by the MediaStore row
                        // whose _ID equals dto.id.
                        new File(dto.path).delete();
                        mAct.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + " = " + dto.id, null);

                        int size = mMyStorageDataArray.size();
                        // Only the first entry with the same id is removed. The loop breaks
                        // immediately because removal shifts later indexes.
                        for(int i = 0; i < size; i++){
                            VideoInfoDto item = mMyStorageDataArray.get(i);
                            if(item.id == dto.id){
                                notifyItemRemoved(i);
                                mMyStorageDataArray.remove(i);
                                break;
                            }
                        }

                        // The activity's empty-list layout follows the remaining count. For
                        // example, deleting the only row leaves size 0 and shows the layout, while
                        // any remaining row hides it.
                        int no_list_visible;
                        if(mMyStorageDataArray.size() == 0){
                            no_list_visible = View.VISIBLE;
                        }else{
                            no_list_visible = View.GONE;
                        }
                        mAct.setLayoutNoList(no_list_visible);

                        // The same id is removed from the plugin manager's list, and the manager's
                        // total size is reset from the new list length.
                        VideoPluginManager manager = VideoPluginManager.getInstance(mAct);
                        ArrayList<VideoInfoDto> plugin_list = manager.getList();
                        int plugin_size = plugin_list.size();
                        for(int k = 0; k < plugin_size; k++){
                            VideoInfoDto item = plugin_list.get(k);
                            if(item.id == dto.id){
                                plugin_list.remove(k);
                                manager.setTotalSize(plugin_list.size());
                                break;
                            }
                        }

                        // The database record is removed last, looked up by media id rather than
                        // by vf_idx.
                        MediaFileDB.getInstance(mAct).delete_media_id(dto.id);
                    }
                })
                .setNegativeButton(mAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }
}
