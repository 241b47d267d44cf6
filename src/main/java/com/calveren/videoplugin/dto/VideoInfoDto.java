package com.calveren.videoplugin.dto;

/**
 * DB컬럼 정리
 * id : 각 동영상 파일들 고유번호
 * title = 실제 동영상 재생을 위한 식별자 역할
 * path = 실제 동영상 위치 (외부저장소든 내부저장소든)
 * fileSize = 실제 동영상의 파일 크기(단위 UINT64 [long])
 * stringFileSize = 문자로 변역된 파일크기
 * thumbPath = 실제 썸네일 위치 (외뷰저장소든 내부저장소든)
 * duration = 동영상 재생 길이
 * stringDuration = 문자로 변역된 재생 길이
 * addedDate = 동영상 파일 생성 일자
 */

public class VideoInfoDto {
	public long id;
	public String title;
	public String path;
	public String thumbPath;
	public long fileSize;
	public String stringFileSize;
	public int duration;
	public String stringDuration;
	public long addedDate;
	/**
	 * modifiedDate has no entry in the column list above; it sits beside addedDate with the same
	 * long type.
	 */
	public long modifiedDate;
    public int vf_idx;
    public int vf_cnt;
    public int vv_idx;
    public String vv_thumb;
    public int isDRM;
}
