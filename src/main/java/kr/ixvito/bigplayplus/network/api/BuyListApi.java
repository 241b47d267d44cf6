/*
 * Loads a page of registered content for the list screen and works out each item's remaining time
 * and download state. start posts vm_idx, cate, orderby, limit and offset from the ReqBuyList.
 * getData checks each vv_idx against the activity's download list and against the file count saved
 * in MediaFileDB. The constructor reads the unit labels once so getRemainDay can build its text.
 * getData casts mAct to BuyingListActivity, so the instance must be built from that activity.
 */
package kr.ixvito.bigplayplus.network.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.activity.BuyingListActivity;
import kr.ixvito.bigplayplus.adapter.BuyingListData;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.download.MediaFileDB;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.ParamData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//등록된 콘텐츠 리스트
public class BuyListApi extends NetworkCommonData
{
    /**
     * Label strings from resources, set in the constructor and joined with numbers by
     * getRemainDay. A local named minute there shadows this field, hence this.minute.
     */
    private String remainDate;
    private String days;
    private String minute;
    private String hour;

    public class ReqBuyList extends BaseObj {
        public String vm_idx = "";
        public String cate = "";
        public String orderby = "";
        public String limit = "";
        public String offset = "";
    }

    /**
     * Unlike in the file-list APIs, this is overwritten on every parse with the latest totalCnt.
     */
    public int mTotalCnt = -1;

    public BuyListApi(BaseActivity a) {
        init(a, "buy_list.php");

        remainDate = mAct.getString(R.string.remain_day);
        days = mAct.getString(R.string.day);
        minute = mAct.getString(R.string.minute);
        hour = mAct.getString(R.string.hour);
    }

    public ReqBuyList getReqBuyList() {
        return new ReqBuyList();
    }

    public void start(ReqBuyList reqObj, boolean isProgress) {
        ArrayList<ParamData> arData = new ArrayList<ParamData>();

        arData.add(new ParamData("vm_idx", reqObj.vm_idx));
        arData.add(new ParamData("cate", reqObj.cate));
        arData.add(new ParamData("orderby", reqObj.orderby));
        arData.add(new ParamData("limit", reqObj.limit));
        arData.add(new ParamData("offset", reqObj.offset));

        arData.add(new ParamData("vrAgent", "AND"));

        setProgress(isProgress);
        super.start(arData, reqObj);
    }

    /**
     * A JSONException on one item ends the loop and returns the items before it; a null reply
     * gives an empty list.
     */
    public ArrayList<BuyingListData> getData(JSONObject json) {
        ArrayList<BuyingListData> arReturn = new ArrayList<BuyingListData>();
        if(json == null)
            return arReturn;

        try
        {
            mTotalCnt = Integer.parseInt(json.getString("totalCnt"));
            MLog.d(NetworkCommonData.class.getSimpleName(), "mTotalCnt : " + mTotalCnt);
            JSONArray arJson = json.getJSONArray("data");

            int cnt = arJson.length();

            ArrayList<String> downloadingList = ((BuyingListActivity)mAct).getDownloadIdxList();
            int listCnt = downloadingList.size();

            MediaFileDB mediaDb = MediaFileDB.getInstance(mAct);
            for(int i = 0; i < cnt; i++)
            {
                BuyingListData item = new BuyingListData();
                JSONObject objItem = arJson.getJSONObject(i);

                item.vv_idx = objItem.getString("vv_idx");
                item.vv_title = objItem.getString("vv_title");
                item.vm_idx = objItem.getString("vm_idx");
                item.vv_thumb = objItem.getString("vv_thumb");
                item.cate_name = objItem.getString("cate_name");
                item.cate_code = objItem.getString("cate_code");
                item.vv_size = objItem.getString("vv_size");
                // vv_size must parse as a float; Util.getTotalSize builds the text form from it.
                item.stringSize = Util.getTotalSize(Float.valueOf(item.vv_size));
                item.cl_endday = objItem.getString("cl_endday");
                item.remainDay = getRemainDay(item.cl_endday);
                item.cl_type = objItem.getString("cl_type");
                item.web_url = objItem.getString("web_url");
                item.cl_regdate = objItem.getString("cl_regdate");
                item.drm_yn = objItem.getString("drm_yn");
                item.vf_idx = objItem.getString("vf_idx");
                item.vf_cnt = objItem.getString("vf_cnt");

                //다운로드 중인 상품인지 비교
                for(int j=0; j<listCnt; j++)
                {
                    String vv_idx = downloadingList.get(j);
                    if(vv_idx.equals(item.vv_idx))
                    {
                        item.downState = BuyingListData.DL_Disabled; // 다운로드 중 인 콘텐츠
                        break;
                    }
                }

                //다운 리스트에 없으면 저장된 파일 개수로 상태 결정
                if(item.downState != BuyingListData.DL_Disabled)
                {
                    ArrayList<String> savedAll = mediaDb.select_vf_idx_list(item.vv_idx);

                    // Some but not all of the vf_cnt files saved gives DL_Disabled; a saved count
                    // equal to vf_cnt gives DL_Delete. Example: vf_cnt 3 with 1 saved is disabled,
                    // and with 3 saved it is DL_Delete. With 0 saved, vf_cnt "0" gives DL_Delete,
                    // while vf_cnt 3 leaves downState unchanged.
                    if(savedAll.size() > 0 && Integer.parseInt(item.vf_cnt) != savedAll.size())
                    {
                        item.downState = BuyingListData.DL_Disabled;
                    }
                    else if(Integer.parseInt(item.vf_cnt) == savedAll.size())
                    {
                        item.downState = BuyingListData.DL_Delete;
                    }
                }

                arReturn.add(item);
            }
        }
        catch (JSONException e)
        {
            MLog.d(NetworkCommonData.class.getSimpleName(), "JSONException : " + e);
        }

        return arReturn;
    }

    /**
     * Parses an end time shaped YYYY-MM-DD hh:mm:ss. Splitting on "-" gives year, month and "DD
     * hh:mm:ss"; the first two characters of that last part are the day. The remainder is split on
     * ":", with trim removing the space before the hour.
     */
    private String getRemainDay(String endDay) {
        String remainDay = "";

        String[] endDayArr = endDay.split("-");
        int year = Integer.parseInt(endDayArr[0]);
        int month = Integer.parseInt(endDayArr[1]);
        int day = Integer.parseInt(endDayArr[2].substring(0, 2));

        endDayArr = endDayArr[2].substring(2).split(":");
        int hourOfDay = Integer.parseInt(endDayArr[0].trim());
        int minute = Integer.parseInt(endDayArr[1]);
        int second = Integer.parseInt(endDayArr[2]);

        // Calendar months are zero-based, hence month-1, and the time is read in the device's
        // default time zone.
        Calendar endCal = Calendar.getInstance();
        endCal.set(year, month-1, day, hourOfDay, minute, second);

        long millis = endCal.getTimeInMillis() - System.currentTimeMillis();

        // Picks the unit by whole hours left: 24 or more shows days, 2 to 23 shows hours, and 1 or
        // less shows minutes. Example: 30 hours left shows 1 day, and 5 h 40 m shows 5 hours. 90
        // minutes is 1 whole hour, so it shows 90 minutes. A past end time gives negative values
        // and lands in the minute branch.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes;
        if(hours >= 24)
        {
            long days = TimeUnit.MILLISECONDS.toDays(millis);
            remainDay = remainDate + " " + days + this.days;
        }
        else if(hours <= 1)
        {
            minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
            remainDay = remainDate + " " + minutes + this.minute;
        }
        else
        {
            remainDay = remainDate + " " + hours + hour;
        }

        return remainDay;
    }
}
