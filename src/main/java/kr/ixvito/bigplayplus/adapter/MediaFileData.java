package kr.ixvito.bigplayplus.adapter;

/**
 * A plain holder for one media entry: every field is a String that starts empty rather than null,
 * including sizes and counts. MediaFileAdapter parses vf_cnt and media_id as numbers when it needs
 * them.
 */
public class MediaFileData {
    public String vv_idx = "";
    public String vv_title = "";
    public String vm_idx = "";
    public String vf_idx = "";
    public String vf_url = "";
    public String vf_thumb = "";
    public String vf_size = "";
    public String cate_name = "";
    public String cate_code = "";
    public String vf_title = "";
    public String file_path = "";
    public String duration = ""; // 파일 재생시간
    public String media_id = "";
    public String drm_yn = "";
    public String vv_thumb = "";
    public String vv_size = "";
    public String vf_cnt = "";
    public String stringSize = ""; // 파일 크기
}
