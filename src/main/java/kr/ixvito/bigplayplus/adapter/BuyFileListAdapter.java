/*
 * Shows the files of one purchase as rows with a title and play, VR and download buttons, and
 * turns taps on those buttons into requests that the hosting BuyingListActivity sends. The adapter
 * itself listens to every button in every row. Each button carries its row's data object as a tag,
 * and onClick picks the action from the view id. Play and download both go through
 * commonBuyActionApi, which fills a buy-action request; a download also marks the row as
 * downloading and attaches the file details. VR passes a gyro check and then sends a check-log
 * request. The downloading flag lives on the shared data objects: it is set here before the
 * request is made and read at bind time to grey out the download button.
 */
package kr.ixvito.bigplayplus.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.activity.BuyingListActivity;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.download.DownloadData;
import kr.ixvito.bigplayplus.network.api.BuyActionApi;
import kr.ixvito.bigplayplus.network.api.ChkLogApi;

public class BuyFileListAdapter extends RecyclerView.Adapter<BuyFileListAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Looks up the row's views once per inflated row and registers the adapter as the click
     * listener of all three buttons, so every button click reaches the adapter's onClick, which
     * tells the buttons apart by id.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView tv_title;
        public final Button btn_play;
        public final Button btn_vr;
        public final ImageButton ib_download;

        public ViewHolder(View view, BuyFileListAdapter adapter) {
            super(view);
            tv_title = view.findViewById(R.id.tv_title);
            btn_play = view.findViewById(R.id.btn_play);
            btn_vr = view.findViewById(R.id.btn_vr);
            ib_download = view.findViewById(R.id.ib_download);

            btn_play.setOnClickListener(adapter);
            btn_vr.setOnClickListener(adapter);
            ib_download.setOnClickListener(adapter);
        }

    }

    private BuyingListActivity mAct;
    private LayoutInflater mInflater;

    /**
     * The adapter's own row list: initItemList refills it, and getItemCount and onBindViewHolder
     * read from it by position.
     */
    private ArrayList<BuyFileListData> mBuyFileListDataArray = new ArrayList<>();

    public BuyFileListAdapter(BuyingListActivity act) {
        mAct = act;
        mInflater = LayoutInflater.from(mAct);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.buy_file_list_item, parent, false);
        ViewHolder vh = new ViewHolder(view, this);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        BuyFileListData data = mBuyFileListDataArray.get(position);

        holder.tv_title.setText(data.vf_title);

        // A GONE button takes no space. The else branch must set VISIBLE again because a recycled
        // holder may still be hidden from an earlier row.
        if (!data.dl_btn_visible) {
            holder.ib_download.setVisibility(View.GONE);
        } else {
            holder.ib_download.setVisibility(View.VISIBLE);
            // A row that is downloading or disabled gets a grey, unclickable button. For example,
            // a tap runs startDownload, which sets downloading, and the rebind that follows greys
            // the icon.
            if (data.downloading || data.disable) {
                setDlBtnEnable(holder.ib_download, false);
            } else {
                setDlBtnEnable(holder.ib_download, true);
            }
        }

        // Each button carries the row's data object as its tag, which is how onClick finds the row
        // without asking for the adapter position.
        holder.btn_play.setTag(data);
        holder.btn_vr.setTag(data);
        holder.ib_download.setTag(data);
    }

    /**
     * Loads a fresh copy of the download icon on each call and mutates it, so the colour filter
     * stays on this button's drawable and does not spread through the constant state shared with
     * other rows. The themed getDrawable overload exists only from Lollipop on, hence the version
     * check.
     */
    private void setDlBtnEnable(ImageButton ib_download, boolean b) {
        ib_download.setClickable(b);
        Resources res = mAct.getResources();
        Drawable d;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = res.getDrawable(R.drawable.btn_list_download, mAct.getTheme());
        } else {
            d = res.getDrawable(R.drawable.btn_list_download);
        }
        d = d.mutate();
        if (b) {
            d.setColorFilter(null);
        } else {
            // SRC_IN paints every non-transparent pixel of the icon gray and keeps its shape.
            d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        ib_download.setImageDrawable(d);
    }

    @Override
    public int getItemViewType(int position) {
        // All rows use one layout, so the single view type 0 is returned.
        return 0;
    }

    @Override
    public int getItemCount() {
        return mBuyFileListDataArray.size();
    }

    /**
     * A null list leaves the current rows untouched. Items are copied by reference into the
     * adapter's own list, so changes to the objects show up here, but later adds or removals on
     * the caller's list do not. The RecyclerView is not notified here.
     */
    public void initItemList(ArrayList<BuyFileListData> item_list) {
        if (item_list != null) {
            mBuyFileListDataArray.clear();
            mBuyFileListDataArray.addAll(item_list);
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id picks the action, and its tag, set in onBindViewHolder, supplies
        // the row. Ids other than the three buttons do nothing, and this path makes no network
        // check.
        int id = v.getId();
        BuyFileListData data = (BuyFileListData) v.getTag();
        switch (id) {
            case R.id.btn_play:
                startNormalPlayer(data);
                break;
            case R.id.btn_vr:
                startVrPlayer(data);
                break;
            case R.id.ib_download:
                startDownload(data);
                break;
        }
    }

    private void startNormalPlayer(BuyFileListData data) {
        commonBuyActionApi(data, BuyActionApi.NORMAL_PLAY);
    }

    private void startVrPlayer(BuyFileListData data) {
        // The VR path stops silently here when the gyro check returns false, and no request is
        // sent.
        if (!Util.gyroSensorCheck(mAct)) {
            return;
        }
        setChkLogApi(data);
    }

    private void startDownload(BuyFileListData data) {
        // The flag is set and the list rebound before the request goes out, so the download icon
        // is already grey and unclickable while the request runs.
        data.downloading = true;
        notifyDataSetChanged();
        commonBuyActionApi(data, BuyActionApi.DOWNLOAD);
    }

    /**
     * Copies the row's identifiers, title and DRM flag into the activity's buy-action request,
     * together with state, which is NORMAL_PLAY or DOWNLOAD here. Only DOWNLOAD also gets a
     * DownloadData.
     */
    private void commonBuyActionApi(BuyFileListData data, int state) {
        BuyActionApi buyActionApi = mAct.getBuyActionApi();
        // getReqBuyAction gives a new request object on each call, so nothing carries over from an
        // earlier click.
        BuyActionApi.ReqBuyAction reqBuyAction = buyActionApi.getReqBuyAction();
        reqBuyAction.vv_idx = data.vv_idx;
        reqBuyAction.vf_idx = data.vf_idx;
        reqBuyAction.vv_title = data.vv_title;
        reqBuyAction.drm_yn = data.drm_yn;
        reqBuyAction.state = state;
        if (state == BuyActionApi.DOWNLOAD) {
            initDownloadData(data, reqBuyAction);
        }
        mAct.startBuyActionApi(reqBuyAction);
    }
    private void setChkLogApi(BuyFileListData data) {
        ChkLogApi chkLogApi = mAct.getChkLogApi();
        ChkLogApi.ReqChkLog reqChkLog = chkLogApi.getReqChkLog();
        reqChkLog.vv_idx = data.vv_idx;
        reqChkLog.vf_idx = data.vf_idx;
        reqChkLog.vv_title = data.vv_title;
        // This VR path always sends "0" as vf_cnt, whereas the purchase list sends the row's own
        // vf_cnt.
        reqChkLog.vf_cnt = "0";
        mAct.startChkLogApi(reqChkLog);
    }

    /**
     * Builds the DownloadData from this row's fields. drm_yn is not part of it; it travels only on
     * the request itself.
     */
    private void initDownloadData(BuyFileListData data, BuyActionApi.ReqBuyAction reqBuyAction) {
        reqBuyAction.downloadData = new DownloadData();
        reqBuyAction.downloadData.vv_idx = data.vv_idx;
        reqBuyAction.downloadData.vv_title = data.vv_title;
        reqBuyAction.downloadData.vm_idx = data.vm_idx;
        reqBuyAction.downloadData.vf_idx = data.vf_idx;
        reqBuyAction.downloadData.vf_url = data.vf_url;
        reqBuyAction.downloadData.vv_thumb = data.vv_thumb;
        reqBuyAction.downloadData.vf_thumb = data.vf_thumb;
        reqBuyAction.downloadData.vf_size = data.vf_size;
        reqBuyAction.downloadData.cate_name = data.cate_name;
        reqBuyAction.downloadData.cate_code = data.cate_code;
        reqBuyAction.downloadData.vf_title = data.vf_title;
    }

}
