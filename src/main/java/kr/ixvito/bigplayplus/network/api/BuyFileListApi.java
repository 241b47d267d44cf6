/*
 * Lists the files of one purchased content item and sets, for each file, whether its download
 * button shows and whether it is disabled. start posts vm_idx and vv_idx from the request. getData
 * matches each returned vf_idx against two local lists for the same vv_idx, one from DownloadDB
 * and one from MediaFileDB. getData must get the same ReqBuyFileList that was passed to start,
 * since it casts reqObj to read vv_idx.
 */
package kr.ixvito.bigplayplus.network.api;

import java.util.ArrayList;

import kr.ixvito.bigplayplus.activity.BaseActivity;
import kr.ixvito.bigplayplus.adapter.BuyFileListData;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.download.DownloadDB;
import kr.ixvito.bigplayplus.download.MediaFileDB;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.ParamData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//구매한 콘텐츠 파일 목록
public class BuyFileListApi extends NetworkCommonData
{
    public class ReqBuyFileList extends BaseObj
    {
        public String vm_idx = "";
        public String vv_idx = "";
    }

    /**
     * Stays -1 until the first successful parse, then keeps that first totalCnt for the life of
     * the instance.
     */
    public int mTotalCnt = -1;

    public BuyFileListApi(BaseActivity a) {
        init(a, "buy_filelist.php");
    }

    public ReqBuyFileList getReqBuyFileList() {
        return new ReqBuyFileList();
    }

    public void start(ReqBuyFileList reqObj, boolean isProgress) {
        ArrayList<ParamData> arData = new ArrayList<ParamData>();

        arData.add(new ParamData("vm_idx", reqObj.vm_idx));
        arData.add(new ParamData("vv_idx", reqObj.vv_idx));

        arData.add(new ParamData("vrAgent", "AND"));

        setProgress(isProgress);
        super.start(arData, reqObj);
    }

    public ArrayList<BuyFileListData> getData(JSONObject json, BaseObj reqObj) {
        ArrayList<BuyFileListData> arReturn = new ArrayList<BuyFileListData>();
        if(json == null)
            return arReturn;

        try
        {
            if(mTotalCnt == -1)
                mTotalCnt = Integer.parseInt(json.getString("totalCnt"));

            JSONArray arJson = json.getJSONArray("data");

            int cnt = arJson.length();

            DownloadDB downloadDb = DownloadDB.getInstance(mAct);
            MediaFileDB mediaDb = MediaFileDB.getInstance(mAct);

            ReqBuyFileList req = (ReqBuyFileList)reqObj;
            // selectedAll holds the vf_idx values DownloadDB lists for this content, and savedAll
            // those MediaFileDB lists. Their sizes are compared with cnt, the number of files in
            // the reply.
            ArrayList<String> selectedAll = downloadDb.select_vf_idx_list(req.vv_idx);
            int selectedAllCnt = selectedAll.size();
            ArrayList<String> savedAll = mediaDb.select_vf_idx_list(req.vv_idx);
            int savedAllCnt = savedAll.size();

            for(int i = 0; i < cnt; i++)
            {
                BuyFileListData item = new BuyFileListData();
                JSONObject objItem = arJson.getJSONObject(i);

                item.vv_idx = objItem.getString("vv_idx");
                item.vv_title = objItem.getString("vv_title");
                item.vm_idx = objItem.getString("vm_idx");
                item.vf_idx = objItem.getString("vf_idx");
                item.vf_url = objItem.getString("vf_url");
                item.vv_thumb = objItem.getString("vv_thumb");
                item.vf_thumb = objItem.getString("vf_thumb");
                item.vf_size = objItem.getString("vf_size");
                item.cate_name = objItem.getString("cate_name");
                item.cate_code = objItem.getString("cate_code");
                item.vf_title = objItem.getString("vf_title");
                item.drm_yn = objItem.getString("drm_yn");

                //전체 파일 개수와 일치하면 비활성, 재생 가능
                if(cnt == savedAllCnt)
                {
                    item.dl_btn_visible = true;
                    item.disable = true;
                }
                else if(cnt == selectedAllCnt)
                {
                    item.dl_btn_visible = false;
                }

                // When only some of the files are in selectedAll, the button shows except on items
                // whose vf_idx is in that list. Example: cnt 5 and selectedAll {a,b} leave items a
                // and b hidden and the other three shown.
                if(selectedAll.size() != 0 && cnt > selectedAllCnt)
                {
                    item.dl_btn_visible = true;
                    for(int j=0; j<selectedAllCnt; j++)
                    {
                        String dbVfIdx = selectedAll.get(j);
                        if(dbVfIdx.equals(item.vf_idx))
                        {
                            item.dl_btn_visible = false;
                            break;
                        }
                    }
                }

                // When only some of the files are in savedAll, matching items are shown and
                // disabled, overriding a hide from the step above.
                if(savedAll.size() != 0 && cnt > savedAllCnt)
                {
                    for(int j=0; j<savedAllCnt; j++)
                    {
                        String dbVfIdx = savedAll.get(j);
                        if(dbVfIdx.equals(item.vf_idx))
                        {
                            item.dl_btn_visible = true;
                            item.disable = true;
                            break;
                        }
                    }
                }

                // If there are saved files but selectedAll is empty, every item not already
                // disabled gets its button shown. When both lists are empty and cnt is non-zero,
                // no rule fires and the item keeps whatever defaults BuyFileListData gives.
                if(savedAllCnt >= 1 && selectedAllCnt == 0)
                {
                    if(!item.disable)
                    {
                        item.dl_btn_visible = true;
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
}
