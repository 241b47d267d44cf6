/*
 * Lists locally stored media entries with a thumbnail, title, size, category and a DRM icon, plus
 * play, VR and delete buttons per row. The adapter is the buttons' shared listener and reads each
 * row's MediaFileData from the view tag. Play hands vv_idx to the activity's file menu. VR first
 * checks for a gyro sensor, then either opens the VR popup or, for DRM files, runs a DRM check or
 * a login flow. Delete removes the entry from this list, the activity's total list, disk,
 * MediaStore, the VideoPluginManager list and MediaFileDB, in that order.
 */
package kr.ixvito.bigplayplus.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import kr.ixvito.bigplayplus.activity.MediaFileActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.download.MediaFileDB;

public class MediaFileAdapter extends RecyclerView.Adapter<MediaFileAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Holds the row's views; play, VR and delete all report to the adapter's onClick.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iv_vr_img;
        public final Button btn_play;
        public final Button btn_vr;
        public final Button btn_delete;
        public final TextView tv_title;
        public final TextView tv_time;
        public final TextView tv_size;
        public final TextView tv_category;
        public final ImageView iv_drm_icon;
        public final RelativeLayout layout_more;

        public ViewHolder(View view, MediaFileAdapter adapter) {
            super(view);
            iv_vr_img = (ImageView) view.findViewById(R.id.iv_vr_img);
            btn_play = (Button) view.findViewById(R.id.btn_play);
            btn_vr = (Button) view.findViewById(R.id.btn_vr);
            btn_delete = (Button) view.findViewById(R.id.btn_delete);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_size = (TextView) view.findViewById(R.id.tv_size);
            tv_category = (TextView) view.findViewById(R.id.tv_category);
            iv_drm_icon = (ImageView) view.findViewById(R.id.iv_drm_icon);
            layout_more = (RelativeLayout) view.findViewById(R.id.layout_more);

            btn_play.setOnClickListener(adapter);
            btn_vr.setOnClickListener(adapter);
            btn_delete.setOnClickListener(adapter);
        }
    }

    private MediaFileActivity mAct;
    private LayoutInflater mInflater;
    private UnityCommon mUnityCommon;

    /**
     * Backs every row; getMediaFileDataArray returns this same list object.
     */
    private ArrayList<MediaFileData> mMediaFileDataArray = new ArrayList<>();

    public MediaFileAdapter(MediaFileActivity act, UnityCommon unityCommon) {
        mAct = act;
        mInflater = LayoutInflater.from(mAct);
        mUnityCommon = unityCommon;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.media_file_item, parent, false);

        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        MediaFileData data = mMediaFileDataArray.get(position);

        if (data.vv_thumb != null && !data.vv_thumb.equals("")) {
            GlideApp.with(mAct).load("file://" + data.vv_thumb)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .into(viewHolder.iv_vr_img);
        } else if (data.vf_thumb != null && !data.vf_thumb.equals("")) {
            GlideApp.with(mAct).load("file://" + data.vf_thumb)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .into(viewHolder.iv_vr_img);
        } else {
            viewHolder.iv_vr_img.setImageResource(R.drawable.no_image);
        }
        viewHolder.tv_title.setText(data.vv_title);
        viewHolder.tv_size.setText(data.stringSize);
        viewHolder.tv_category.setText(data.cate_name);

        // Reset on every bind so a recycled holder does not keep the marquee state of its earlier
        // row.
        viewHolder.tv_title.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.tv_title.setSelected(false);
        viewHolder.tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.tv_title.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                    viewHolder.tv_title.setEllipsize(TextUtils.TruncateAt.END);
                    viewHolder.tv_title.setSelected(false);
                } else {
                    viewHolder.tv_title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    viewHolder.tv_title.setSelected(true);
                }
            }
        });

        // The DRM icon shows only when drm_yn is exactly "Y"; calling equals on the literal also
        // handles a null field.
        int drm_mode = View.GONE;
        if ("Y".equals(data.drm_yn)) {
            drm_mode = View.VISIBLE;
        }
        viewHolder.iv_drm_icon.setVisibility(drm_mode);

        // Tags are set again on each bind so a reused holder passes onClick this row's data.
        viewHolder.btn_play.setTag(data);
        viewHolder.btn_vr.setTag(data);
        viewHolder.btn_delete.setTag(data);
    }

    @Override
    public int getItemCount() {
        return mMediaFileDataArray.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public ArrayList<MediaFileData> getMediaFileDataArray() {
        return mMediaFileDataArray;
    }

    /**
     * A null argument keeps the current rows, and no notify is made here.
     */
    public void initItemList(ArrayList<MediaFileData> arrayList) {
        if (arrayList != null) {
            mMediaFileDataArray.clear();
            mMediaFileDataArray.addAll(arrayList);
        }
    }

    /**
     * Play passes only vv_idx to the activity; VR and delete pass the whole row.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        MediaFileData data = (MediaFileData) v.getTag();
        switch (id) {
            case R.id.btn_play:
                mAct.setFileListMenu(data.vv_idx);
                break;
            case R.id.btn_vr:
                startVrPlayer(data);
                break;
            case R.id.btn_delete:
                deleteData(data);
                break;
        }
    }

    /**
     * Does nothing unless Util.gyroSensorCheck passes. A vf_cnt above 1 opens the popup with a
     * "vv_idx=" query and the title. A single DRM file needs the network check, then either the
     * DRM check or the login prompt. A single non-DRM file opens the popup with its file_path.
     */
    private void startVrPlayer(MediaFileData data) {

        if (Util.gyroSensorCheck(mAct)) {
            // vf_cnt must hold a decimal integer here, since it is parsed with Integer.parseInt.
            int count = Integer.parseInt(data.vf_cnt);
            if (count > 1) {
                mAct.showVrPopUp(false, "vv_idx=" + data.vv_idx, data.vv_title, true);
            } else {
                if ("Y".equals(data.drm_yn)) {
                    // A non-empty stored vm_idx goes to the DRM check; an empty one shows the
                    // login dialog instead.
                    String m_idx = App.getPref().getString("vm_idx");
                    if (Util.networkCheck(mAct)) {
                        if (!m_idx.equals("")) {
                            mAct.startDrmCheckApi(mAct, data.vf_title, String.valueOf(data.vf_size), true, data.file_path);
                        } else {
                            loginCheck(false, data);
                        }
                    }
                } else {
                    mAct.showVrPopUp(false, data.file_path, "", false);
                }
            }
        }
    }

    /**
     * OK starts LoginWebActivity with the row's path, title and size; Cancel only closes the
     * dialog.
     */
    private void loginCheck(final boolean vr_player, final MediaFileData data) {
        new AlertDialog.Builder(mAct).setTitle(mAct.getString(R.string.alert)).setMessage(mAct.getString(R.string.login_check))
                .setPositiveButton(mAct.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loginStart(vr_player, data.file_path, data.vf_title, String.valueOf(data.vf_size));
                    }
                }).setNegativeButton(mAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void loginStart(boolean vr_player, String path, String title, String size) {
        Intent in = new Intent(mAct, LoginWebActivity.class);
        // CLEAR_TOP reuses any login activity already in the stack. RESULT_LOGIN comes back to
        // the activity's onActivityResult.
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras carry the DRM-check flag, the VR flag and the file details to the login
        // screen.
        in.putExtra("drm_check", true);
        in.putExtra("vr_player", vr_player);
        in.putExtra("path", path);
        in.putExtra("vf_title", title);
        in.putExtra("vf_size", size);
        mAct.startActivityForResult(in, Const.RESULT_LOGIN);
        // Zero animation ids turn off the transition animation for the login screen.
        mAct.overridePendingTransition(0, 0);
    }

    /**
     * On OK, the first row with a matching vv_idx is removed and the empty-list layout is updated.
     * Then each file recorded under that vv_idx is deleted from disk and MediaStore and removed
     * from the plugin's video list. The DB rows go last.
     */
    private void deleteData(final MediaFileData data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setTitle(mAct.getString(R.string.alert)).setMessage(mAct.getString(R.string.content_delete))
                .setPositiveButton(mAct.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        MediaFileDB mediaFileDB = MediaFileDB.getInstance(mAct.getApplicationContext());
                        int target_idx = 0;
                        int cnt = mMediaFileDataArray.size();
                        for (int i = 0; i < cnt; i++) {
                            // Rows are matched by vv_idx, and only the first match is removed.
                            if (mMediaFileDataArray.get(i).vv_idx.equals(data.vv_idx)) {
                                target_idx = i;

                                notifyItemRemoved(target_idx);
                                mMediaFileDataArray.remove(target_idx);
                                break;
                            }
                        }

                        // This is the activity's own list, so removing the entry here also changes
                        // what the activity holds.
                        ArrayList<MediaFileData> totalMediaList = mAct.getTotalMediaList();
                        cnt = totalMediaList.size();
                        for (int i = 0; i< cnt; i++) {
                            if (totalMediaList.get(i).vv_idx.equals(data.vv_idx)) {
                                totalMediaList.remove(i);
                                break;
                            }
                        }

                        int view_mode = View.GONE;
                        if (mMediaFileDataArray.size() == 0) {
                            view_mode = View.VISIBLE;
                        }
                        mAct.setLayoutNoList(view_mode);

                        VideoPluginManager videoPluginMgr = VideoPluginManager.getInstance(mAct);
                        ArrayList<VideoInfoDto> videoList = videoPluginMgr.getList();

                        // One vv_idx can map to several DB rows, each with its own file_path and
                        // media_id; every one is processed.
                        Cursor cursor = mediaFileDB.Select_FilePath_ID(data.vv_idx);
                        while (cursor.moveToNext()) {
                            String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                            String media_id = cursor.getString(cursor.getColumnIndex("media_id"));
                            File file = new File(filePath);
                            file.delete();

                            // The MediaStore row is deleted by its _ID, with media_id bound to the
                            // "?" placeholder.
                            mAct.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + " = ?", new String[]{media_id});

                            cnt = videoList.size();
                            // media_id must be numeric, since it is parsed to a long to match
                            // VideoInfoDto.id; only the first matching video entry is removed.
                            long nId = Long.parseLong(media_id);
                            for (int i = 0; i < cnt; i++) {
                                if (videoList.get(i).id == nId) {
                                    videoList.remove(i);
                                    break;
                                }
                            }
                        }
                        cursor.close();
                        // The plugin's total is set to the list size left after all removals.
                        videoPluginMgr.setTotalSize(videoList.size());

                        // The DB rows are deleted only after the cursor that reads them has been
                        // closed.
                        mediaFileDB.delete_vv_idx(data.vv_idx);
                    }
                }).setNegativeButton(mAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }
}
