/*
 * Shows the purchase list. Each row binds a thumbnail, title, size, category, remaining days and a
 * DRM icon, plus play, VR, download and delete buttons, all from one BuyingListData. The adapter
 * listens to all four buttons; each button's tag holds its row, and the view id picks the action.
 * Play, VR and download pass a network check and then networkCheckPopUp, which may ask before
 * using mobile data; startPlayer then routes them. Rows with cl_type "3" start an ACTION_VIEW
 * intent for web_url, while other rows hand requests to the activity's APIs. Delete goes through a
 * confirmation dialog and then a delete request.
 */
package kr.ixvito.bigplayplus.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

import jp.zenbevio.UnityCommon;

import kr.ixvito.bigplayplus.GlideApp;
import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.activity.BuyingListActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.network.api.BuyDelApi;
import kr.ixvito.bigplayplus.network.api.BuyDownloadApi;
import kr.ixvito.bigplayplus.network.api.ChkLogApi;

public class BuyingListAdapter extends RecyclerView.Adapter<BuyingListAdapter.ViewHolder> implements View.OnClickListener {

    private BuyingListActivity mAct;
    private LayoutInflater mInflater;

    /**
     * The adapter's own row list. initItemList replaces it, addItemList appends to it, and
     * getBuyingListDataArray exposes this same object rather than a copy.
     */
    private ArrayList<BuyingListData> mBuyingListDataArray = new ArrayList<>();

    public BuyingListAdapter(BuyingListActivity act, UnityCommon unityCommon) {
        mAct = act;
        mInflater = LayoutInflater.from(mAct);
        mUnityCommon = unityCommon;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.buying_list_item, parent, false);
        ViewHolder vh = new ViewHolder(view, this);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        BuyingListData data = mBuyingListDataArray.get(position);

        // A null or empty thumbnail URL gets the local no_image picture directly, with no load.
        // Otherwise Glide shows no_image while loading and on error, and cross-fades the picture
        // in.
        if (data.vv_thumb == null || data.vv_thumb.equals("")) {
            viewHolder.iv_vr_img.setImageResource(R.drawable.no_image);
        } else {
            GlideApp.with(mAct)
                    .load(data.vv_thumb)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .into(viewHolder.iv_vr_img);
        }

        viewHolder.tv_title.setText(data.vv_title);

        viewHolder.tv_size.setText(data.stringSize);
        viewHolder.tv_category.setText(data.cate_name);
        viewHolder.tv_remain_day.setText(data.remainDay);

        // Resets the title to end-ellipsis and not selected on every bind, so a recycled holder
        // never keeps scrolling an earlier row's title.
        viewHolder.tv_title.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.tv_title.setSelected(false);
        // A new listener is set on each bind and replaces the old one. Tapping the title toggles
        // between end-ellipsis and marquee. A marquee scrolls only while the view is selected, so
        // selection is switched along with the mode.
        viewHolder.tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.tv_title.getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
                    viewHolder.tv_title.setEllipsize(TextUtils.TruncateAt.END);
                    viewHolder.tv_title.setSelected(false);
                } else {
                    viewHolder.tv_title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    viewHolder.tv_title.setSelected(true);
                }
            }
        });

        // cl_type "1" or DL_Disabled gives a grey download icon with its clickable flag cleared.
        if ("1".equals(data.cl_type) || data.downState == BuyingListData.DL_Disabled) {// 다운 버튼 비활성화
            setDlBtnEnable(viewHolder.ib_download, false);
        } else {// 다운 버튼 활성화
            setDlBtnEnable(viewHolder.ib_download, true);
        }

        // Visibility is decided apart from the enabled state. For example, cl_type "3" with
        // DL_Activation yields an enabled icon that is hidden anyway, and DL_Delete hides the icon
        // whatever the type.
        if (data.downState == BuyingListData.DL_Delete || "3".equals(data.cl_type)) {// 다운 버튼 숨김
            viewHolder.ib_download.setVisibility(View.GONE);
        } else {// 다운 버튼 보임
            viewHolder.ib_download.setVisibility(View.VISIBLE);
        }

        if ("3".equals(data.cl_type)) {// 원격서비스일 경우 VR버튼 숨김
            viewHolder.btn_vr.setVisibility(View.GONE);
        } else {
            viewHolder.btn_vr.setVisibility(View.VISIBLE);
        }

        if ("Y".equals(data.drm_yn)) {// drm 아이콘 표시
            viewHolder.iv_drm_icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iv_drm_icon.setVisibility(View.GONE);
        }

        // layout_more is shown only when the row's more flag is set; this adapter never changes
        // that flag.
        if (!data.more) {
            viewHolder.layout_more.setVisibility(View.GONE);
        } else {
            viewHolder.layout_more.setVisibility(View.VISIBLE);
        }

        // Tags link each button to this row's data for onClick. btn_delete is included because
        // deleteData reads vm_idx and vv_idx from the row.
        viewHolder.btn_play.setTag(data);
        viewHolder.btn_vr.setTag(data);
        viewHolder.ib_download.setTag(data);
        viewHolder.btn_delete.setTag(data);
    }

    /**
     * Loads a fresh icon and mutates it so the grey filter does not spread to other rows that
     * share the drawable's constant state. It also sets the clickable flag to match b. The themed
     * getDrawable overload needs Lollipop or later.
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
            d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        ib_download.setImageDrawable(d);
    }

    @Override
    public int getItemViewType(int position) {
        // One layout serves all rows, so there is a single view type.
        return 0;
    }

    @Override
    public int getItemCount() {
        return mBuyingListDataArray.size();
    }

    /**
     * Returns the live list, so changes made through it alter the adapter's rows directly and need
     * a notify call to appear.
     */
    public ArrayList<BuyingListData> getBuyingListDataArray() {
        return mBuyingListDataArray;
    }

    /**
     * A null list keeps the current rows; otherwise the rows are replaced by references to the
     * given items. No notify call is made here.
     */
    public void initItemList(ArrayList<BuyingListData> item_list) {
        if (item_list != null) {
            mBuyingListDataArray.clear();
            mBuyingListDataArray.addAll(item_list);
        }
    }

    /**
     * Appends after the existing rows and ignores null. Like initItemList, it does not notify the
     * view.
     */
    public void addItemList(ArrayList<BuyingListData> item_list) {
        if (item_list != null) {
            mBuyingListDataArray.addAll(item_list);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The tag, set on bind, supplies the row, and the id chooses the chain of checks. VR needs
        // both the gyro check and the network check, and && stops at the first false, so the
        // network check is skipped when the gyro check fails. Delete skips the mobile-data prompt
        // and goes straight to its own confirmation dialog.
        final BuyingListData data = (BuyingListData) v.getTag();
        switch (id) {
            case R.id.btn_play:
            case R.id.ib_download:
                if (Util.networkCheck(mAct)) {
                    networkCheckPopUp(data, id);
                }
                break;
            case R.id.btn_vr:
                if (Util.gyroSensorCheck(mAct) && Util.networkCheck(mAct)) {
                    networkCheckPopUp(data, id);
                }
                break;

            case R.id.btn_delete:
                if (Util.networkCheck(mAct)) {
                    deleteData(data);
                }
                break;
        }
    }

    /**
     * 데이터 네트워크 사용 여부 체크
     */
    private void networkCheckPopUp(final BuyingListData data, final int id) {
        // Proceeds without asking when the network_use_noti preference is false or the device is
        // on Wi-Fi. For example, with the preference true on mobile data, the dialog appears: only
        // OK continues to startPlayer, and Cancel just dismisses.
        if (!App.getPref().getBoolean("network_use_noti") || Util.isWiFi(mAct)) {// 사용안함에 체크하면 바로 진행
            startPlayer(data, id);
            return;
        }

        new AlertDialog.Builder(mAct)
                .setTitle(mAct.getString(R.string.alert))
                .setMessage(mAct.getString(R.string.data_network_use))
                .setPositiveButton(mAct.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startPlayer(data, id);
                    }
                })
                .setNegativeButton(mAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Routes a confirmed click by button id to the play, VR or download path; any other id does
     * nothing.
     */
    private void startPlayer(BuyingListData data, int id) {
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

    private void startNormalPlayer(BuyingListData data) {
        // Remote-service rows start an ACTION_VIEW intent for web_url. Other rows ask the activity
        // to show the file list for vv_idx.
        if ("3".equals(data.cl_type)) {// 원격 서비스
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(data.web_url));
            mAct.startActivity(intent);

        } else {
            mAct.setFileListMenu(data.vv_idx);

        }
    }

    private void startVrPlayer(BuyingListData data) {
        if ("3".equals(data.cl_type)) {// 원격 서비스
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(data.web_url));
            mAct.startActivity(intent);

        } else {
            // Non-remote rows send the check-log request, carrying the row's own vf_cnt, through
            // the activity.
            ChkLogApi chkLogApi = mAct.getChkLogApi();
            ChkLogApi.ReqChkLog reqChkLog = chkLogApi.getReqChkLog();
            reqChkLog.vv_idx = data.vv_idx;
            reqChkLog.vf_idx = data.vf_idx;
            reqChkLog.vv_title = data.vv_title;
            reqChkLog.vf_cnt = data.vf_cnt;
            mAct.startChkLogApi(reqChkLog);
        }
    }

    private void startDownload(BuyingListData data) {
        // Only cl_type "2" and "3" rows act on a download tap; other types do nothing here.
        if ("2".equals(data.cl_type)) {// 전용 서비스
            if (data.downState == BuyingListData.DL_Activation) {// 다운 버튼 활성화 상태이면
                // Switching to DL_Disabled and rebinding before the request greys the icon. The
                // DL_Activation check above means repeated taps send no second request.
                data.downState = BuyingListData.DL_Disabled;
                notifyDataSetChanged();
                BuyDownloadApi buyDownloadApi = mAct.getBuyDownloadApi();
                BuyDownloadApi.ReqBuyDownload reqBuyDownload = buyDownloadApi.getReqBuyDownload();
                reqBuyDownload.vv_idx = data.vv_idx;
                mAct.startBuyDownloadApi(reqBuyDownload);
            }
        } else if ("3".equals(data.cl_type)) {// 원격 서비스
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(data.web_url));
            mAct.startActivity(intent);

        }
    }

    /**
     * Asks for confirmation first. Only OK builds the delete request from vm_idx and vv_idx and
     * hands it to the activity's startBuyDelApi.
     */
    private void deleteData(final BuyingListData data) {
        new AlertDialog.Builder(mAct)
                .setTitle(mAct.getString(R.string.alert))
                .setMessage(mAct.getString(R.string.content_delete))

                .setPositiveButton(mAct.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        BuyDelApi buyDelApi = mAct.getBuyDelApi();
                        BuyDelApi.ReqBuyDel reqBuyDel = buyDelApi.getReqBuyDel();
                        reqBuyDel.vm_idx = data.vm_idx;
                        reqBuyDel.vv_idx = data.vv_idx;
                        mAct.startBuyDelApi(reqBuyDel);
                    }
                })
                .setNegativeButton(mAct.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    private UnityCommon mUnityCommon;

    /**
     * Finds every row view once per inflated row and makes the adapter the listener for the four
     * buttons. The title gets its own listener in onBindViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iv_vr_img;
        public final Button btn_play;
        public final Button btn_vr;
        public final ImageButton ib_download;
        public final Button btn_delete;
        public final TextView tv_title;
        public final TextView tv_size;
        public final TextView tv_category;
        public final TextView tv_remain_day;
        public final ImageView iv_drm_icon;
        public final RelativeLayout layout_more;

        public ViewHolder(View view, BuyingListAdapter adapter) {
            super(view);
            iv_vr_img = view.findViewById(R.id.iv_vr_img);
            btn_play = view.findViewById(R.id.btn_play);
            btn_vr = view.findViewById(R.id.btn_vr);
            ib_download = view.findViewById(R.id.ib_download);
            btn_delete = view.findViewById(R.id.btn_delete);
            tv_title = view.findViewById(R.id.tv_title);
            tv_size = view.findViewById(R.id.tv_size);
            tv_category = view.findViewById(R.id.tv_category);
            tv_remain_day = view.findViewById(R.id.tv_remain_day);
            iv_drm_icon = view.findViewById(R.id.iv_drm_icon);
            layout_more = view.findViewById(R.id.layout_more);

            btn_play.setOnClickListener(adapter);
            btn_vr.setOnClickListener(adapter);
            ib_download.setOnClickListener(adapter);
            btn_delete.setOnClickListener(adapter);
        }

    }
}
