/*
 * Holds one purchased-file row. Its string fields default to empty rather than null, and three
 * flags steer the download button in BuyFileListAdapter.
 */
package kr.ixvito.bigplayplus.adapter;

public class BuyFileListData {// 구매파일 관련 정보 모음
    public String vv_idx = "",
            vv_title = "",
            vm_idx = "",
            vf_idx = "",
            vf_url = "",
            vv_thumb = "",
            vf_thumb = "",
            vf_size = "",
            cate_name = "",
            cate_code = "",
            vf_title = "",
            drm_yn = "";
    public boolean dl_btn_visible = false;
    public boolean downloading = false;
    public boolean disable = false;

}
