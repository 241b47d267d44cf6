/*
 * Shows a list of DownloadData rows in a RecyclerView, each with a thumbnail, title, size,
 * category, a download/pause button, a progress bar and a delete button. The adapter itself is the
 * click listener for both buttons. onClick reads the row's DownloadData from the view tag that
 * setControlUI sets on every bind. Pause and delete requests, and a one-time progress request,
 * reach the download service as broadcasts with action "kr.ixvito.bigplayplus.DownloadService".
 * Starting or resuming a download goes through the activity's buy-action API instead. Progress
 * refreshes can rebind only the control area by passing a ProgressData payload.
 */
package kr.ixvito.bigplayplus.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import kr.ixvito.bigplayplus.GlideApp;
import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.activity.DownloadActivity;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.download.DownloadData;
import kr.ixvito.bigplayplus.network.api.BuyActionApi;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Caches the row's child views once per holder, so binding never has to search the view tree
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iv_vr_img;
        public final TextView tv_title;
        public final TextView tv_size;
        public final TextView tv_category;
        public final ImageButton ib_download;
        public final Button btn_delete;
        public final TextView tv_dl_size;
        public final ProgressBar pb_download;

        public ViewHolder(View view, DownloadAdapter adapter) {
            super(view);
            iv_vr_img = (ImageView) view.findViewById(R.id.iv_vr_img);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_size = (TextView) view.findViewById(R.id.tv_size);
            tv_category = (TextView) view.findViewById(R.id.tv_category);
            ib_download = (ImageButton) view.findViewById(R.id.ib_download);
            btn_delete = (Button) view.findViewById(R.id.btn_delete);
            tv_dl_size = (TextView) view.findViewById(R.id.tv_dl_size);
            pb_download = (ProgressBar) view.findViewById(R.id.pb_download);

            // Both buttons share one listener, so onClick tells them apart by view id and finds
            // the row through the tag rather than the adapter position.
            ib_download.setOnClickListener(adapter);
            btn_delete.setOnClickListener(adapter);
        }
    }

    private DownloadActivity mAct;
    /**
     * Becomes true on the first setControlUI call and is never reset in this class, so the
     * "progress_update" broadcast goes out at most once per adapter instance.
     */
    private boolean mDlUpdateMsg;
    private LayoutInflater mInflater;

    /**
     * Backs every row; getDlDataList returns this same list object, so changes made through it
     * show on the next notify call.
     */
    private ArrayList<DownloadData> mDlDataList = new ArrayList<>();

    public DownloadAdapter(DownloadActivity act) {
        mAct = act;
        mInflater = LayoutInflater.from(mAct);
        mDlUpdateMsg = false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.download_item, parent, false);

        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        DownloadData data = mDlDataList.get(position);

        // A null or empty URL skips Glide and sets no_image directly, which also replaces any
        // image a recycled holder still shows.
        if (data.vf_thumb != null && !data.vf_thumb.equals("")) {
            GlideApp.with(mAct).load(data.vf_thumb)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .into(viewHolder.iv_vr_img);
        } else {
            viewHolder.iv_vr_img.setImageResource(R.drawable.no_image);
        }
        viewHolder.tv_title.setText(data.vf_title);
        viewHolder.tv_size.setText(data.string_size);
        viewHolder.tv_category.setText(data.cate_name);
        // Reset on every bind because a recycled holder may still be in marquee mode from the row
        // it showed before.
        viewHolder.tv_title.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.tv_title.setSelected(false);
        // Tapping the title switches between END truncation and MARQUEE scrolling; the view must
        // be selected for the marquee to move.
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
        setControlUI(viewHolder, data);
    }

    /**
     * Shared by the full bind and the ProgressData payload bind. For "dl_idle" the text is "0.0
     * MB/" plus string_size; for "dl_progress" and "dl_pause" it is dl_size, a slash, then
     * string_size. Any other dl_state leaves the background and text as the recycled holder had
     * them.
     */
    private void setControlUI(ViewHolder holder, DownloadData data) {

        if (data.dl_state.equals("dl_idle")) {
            holder.ib_download.setBackgroundResource(R.drawable.btn_list_download);
            holder.tv_dl_size.setText("0.0" + " MB" + "/" + data.string_size);
        } else if (data.dl_state.equals("dl_progress")) {
            holder.ib_download.setBackgroundResource(R.drawable.btn_list_pause);
            holder.tv_dl_size.setText(data.dl_size + "/" + data.string_size);
        } else if (data.dl_state.equals("dl_pause")) {
            holder.ib_download.setBackgroundResource(R.drawable.btn_list_download);
            holder.tv_dl_size.setText(data.dl_size + "/" + data.string_size);
        }

        if (!data.mEnable) {
            setBtnEnable(holder.ib_download, false, data.dl_state);
        } else {
            setBtnEnable(holder.ib_download, true, data.dl_state);
        }

        // The first bind after construction asks the service to start sending progress updates.
        if (!mDlUpdateMsg) {
            mDlUpdateMsg = true;
            Intent in = new Intent("kr.ixvito.bigplayplus.DownloadService");
            in.putExtra("progress_update", true);
            mAct.sendBroadcast(in);
        }

        holder.pb_download.setProgress(data.progress);
        // Tags must be set again on every bind, since a reused holder would otherwise hand onClick
        // the previous row's data.
        holder.ib_download.setTag(data);
        holder.btn_delete.setTag(data);
    }


    /**
     * Loads the download icon for "dl_idle" or "dl_pause" and the pause icon for any other state.
     * It also sets clickability and tints the icon gray when the button is disabled. mutate()
     * gives this drawable its own state, so the tint does not spread to other drawables loaded
     * from the same resource.
     */
    private void setBtnEnable(ImageButton btn, boolean enable, String state) {
        btn.setClickable(enable);

        Resources res = mAct.getResources();
        int imageResId = 0;
        if (state.equals("dl_idle") || state.equals("dl_pause")) {
            imageResId = R.drawable.btn_list_download;
        } else {
            imageResId = R.drawable.btn_list_pause;
        }
        // The two-argument getDrawable with a theme exists only from Lollipop on; older devices
        // use the one-argument form.
        Drawable drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? res.getDrawable(imageResId, mAct.getTheme()) : res.getDrawable(imageResId);
        drawable = drawable.mutate();

        if (enable) {
            drawable.setColorFilter(null);
        } else {
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }

        btn.setImageDrawable(drawable);
    }

    @Override
    public int getItemCount() {
        return mDlDataList.size();
    }

    /**
     * All rows share one layout, so there is a single view type.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public ArrayList<DownloadData> getDlDataList() {
        return mDlDataList;
    }

    /**
     * A null argument keeps the current rows. The method does not notify, so the caller must
     * refresh the view afterwards.
     */
    public void initItemList(ArrayList<DownloadData> arrayList) {
        if (arrayList != null) {
            mDlDataList.clear();
            mDlDataList.addAll(arrayList);
        }
    }

    /**
     * Download clicks do nothing unless Util.networkCheck passes; delete clicks always open the
     * confirmation dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        DownloadData data = (DownloadData) v.getTag();
        switch (id) {
            case R.id.ib_download:
                if (Util.networkCheck(mAct)) {
                    setDownload(data);
                }
                break;
            case R.id.btn_delete:
                setDelete(data);
                break;
        }
    }

    /**
     * Acts only when the row's mEnable is true. "dl_idle" or "dl_pause" sends a DOWNLOAD
     * buy-action request. "dl_progress" broadcasts a pause for this vf_idx, enables every row,
     * marks this row "dl_pause" and redraws. Any other state does nothing.
     */
    private void setDownload(DownloadData data) {
        if (data.mEnable) {
            if (data.dl_state.equals("dl_idle") || data.dl_state.equals("dl_pause")) {
                setBuyActionApi(data, BuyActionApi.DOWNLOAD);
            } else if (data.dl_state.equals("dl_progress")) {
                Intent in = new Intent("kr.ixvito.bigplayplus.DownloadService");
                in.putExtra("progress_pause", true);
                in.putExtra("vf_idx", data.vf_idx);
                mAct.sendBroadcast(in);

                // Every row's mEnable is set to true, not just this one, which is why the whole
                // list is redrawn below.
                int cnt = mDlDataList.size();
                for (int i = 0; i < cnt; i++) {
                    mDlDataList.get(i).mEnable = true;
                }
                data.dl_state = "dl_pause";

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancel only closes the dialog. OK removes the first row whose vf_idx matches, toggles the
     * empty-list layout and asks the service to delete that vf_idx.
     */
    private void setDelete(final DownloadData data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setTitle(mAct.getString(R.string.alert)).setMessage(mAct.getString(R.string.file_delete)).setPositiveButton(mAct.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int target_idx = 0;
                int cnt = mDlDataList.size();
                for (int i = 0; i < cnt; i++) {
                    // Rows are matched by vf_idx value, not by object identity, and the loop stops
                    // at the first match.
                    if (mDlDataList.get(i).vf_idx.equals(data.vf_idx)) {
                        target_idx = i;

                        notifyItemRemoved(target_idx);
                        mDlDataList.remove(target_idx);
                        break;
                    }
                }
                int view_mode;
                // No rows left shows the activity's empty-list layout (VISIBLE); otherwise it is
                // hidden (GONE).
                if (mDlDataList.size() == 0) {
                    view_mode = View.VISIBLE;
                } else {
                    view_mode = View.GONE;
                }
                mAct.setLayoutNoList(view_mode);

                // The delete broadcast is sent whether or not a row matched.
                Intent in = new Intent("kr.ixvito.bigplayplus.DownloadService");
                in.putExtra("progress_delete", true);
                in.putExtra("vf_idx", data.vf_idx);
                mAct.sendBroadcast(in);
            }
        }).setNegativeButton(mAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Fills a new request object from the activity's buy-action API, so nothing carries over from
     * an earlier request.
     */
    private void setBuyActionApi(DownloadData data, int state) {
        // The request carries vv_idx, vf_idx, vv_thumb and the action code; the activity then
        // starts the call.
        BuyActionApi actionApi = mAct.getBuyActionApi();
        BuyActionApi.ReqBuyAction action = actionApi.getReqBuyAction();

        action.vv_idx = data.vv_idx;
        action.vf_idx = data.vf_idx;
        action.vv_thumb = data.vv_thumb;

        action.state = state;

        mAct.startBuyActionApi(action);
    }

    /**
     * Payload marker holding one row's data. It is an inner class, so instances come from
     * getProgressData on this adapter.
     */
    public class ProgressData {
        public DownloadData downloadData;
    }

    /**
     * Only the first payload is checked. A ProgressData refreshes just the control UI, leaving the
     * thumbnail and title untouched. Any other case goes to super, which in RecyclerView performs
     * the full two-argument bind.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // ProgressData payload는 다운로드 컨트롤 UI만 갱신한다
        if (!payloads.isEmpty() && payloads.get(0) instanceof ProgressData) {
            ProgressData data = (ProgressData) payloads.get(0);
            setControlUI(holder, data.downloadData);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    public ProgressData getProgressData() {
        return new ProgressData();
    }
}
