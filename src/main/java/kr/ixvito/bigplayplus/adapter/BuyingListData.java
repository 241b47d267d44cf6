/*
 * Holds one purchase-list row. downState takes one of the three DL_ constants and, together with
 * cl_type, decides whether the download icon is enabled, greyed or hidden. stringSize and
 * remainDay are display text, bound as given.
 */
package kr.ixvito.bigplayplus.adapter;

public class BuyingListData {
    public static final int DL_Activation = 0;// 다운로드 버튼 활성화 상태
    public static final int DL_Disabled = 1;// 다운로드 버튼 비활성화 상태
    public static final int DL_Delete = 2;// 다운로드 버튼 제거 상태

    public String vv_idx = "",
            vv_title = "",
            vm_idx = "",
            vv_thumb = "",
            cate_name = "",
            cate_code = "",
            vv_size = "",
            cl_endday ="",
            cl_type = "",
            web_url = "",
            cl_regdate = "",
            drm_yn = "",
            vf_idx = "",
            vf_cnt = "";

    public String stringSize = "", remainDay = "";

    public int downState = DL_Activation;

    public boolean more = false;
}
