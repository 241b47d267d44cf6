/*
 * Collects shared constants: receiver action names formed by prefixing the package name, the
 * preference file name and its keys, download state tags, message codes, menu indices and a
 * request code.
 */
package kr.ixvito.bigplayplus.common;

public interface Const {

	String					PACKAGE_NAME										= "kr.ixvito.bigplayplus";
	/**
	 * Each of the eight receiver names is PACKAGE_NAME plus a suffix, so this one yields
	 * "kr.ixvito.bigplayplus.WebIntroActivity", and changing PACKAGE_NAME changes all of them.
	 */
	String 					WEB_INTRO_ACTIVITY_RECEIVER							= PACKAGE_NAME + ".WebIntroActivity";
	String 					MEDIA_FILE_ACTIVITY_RECEIVER						= PACKAGE_NAME + ".MediaFileActivity";
	String 					DOWNLOAD_ACTIVITY_RECEIVER							= PACKAGE_NAME + ".DownloadActivity";
	String 					ACTIVITY_FINISH_RECEIVER                            = PACKAGE_NAME + ".ActivityFinish";
    String 					STORAGE_ACTIVITY_RECEIVER                           = PACKAGE_NAME + ".StorageActivity";
    String 					BUYING_LIST_ACTIVITY_RECEIVER                       = PACKAGE_NAME + ".BuyingListActivity";
    String                  STORAGE_SERVICE_RECEIVER                            = PACKAGE_NAME + ".StorageService";
    String                  DOWNLOAD_SERVICE_RECEIVER                           = PACKAGE_NAME + ".DownloadService";
	/**
	 * Preference file name that App passes to PreferenceManager.getInstance when it builds the
	 * shared manager.
	 */
	String					PREF_BIG_VR											= "pref_big_vr";
	String					LANGUAGE											= "KR";
	String					IMAGE_PATH											= "/Images";
	
	/**
	 * Keys for values kept in that preference file; renaming a key means values saved under the
	 * old name are no longer found under the new one.
	 */
	String					pref_login_pw										= "login_pw";
	String					pref_vm_idx											= "vm_idx";
	String					pref_autoLoginYN									= "autoLoginYN";
	String					pref_saveIdYN										= "saveIdYN";
	String					pref_saveIdValue									= "saveIdValue";
	String					pref_network_use_noti								= "network_use_noti";
	String					pref_event_day										= "event_day";
	String					pref_info_start										= "info_start";
	String					pref_category_list									= "category_list";
	String					pref_login_maintain									= "login_maintain";
	
	// download 
	String					DL_IDLE												= "dl_idle";
	String					DL_PROGRESS											= "dl_progress";
	String					DL_PAUSE											= "dl_pause";
	
	// Message
	int 					SEND_SHOW_PROGRESS                                  = 1;
	int 					SEND_HIDE_PROGRESS                                  = 2;

	/**
	 * Indices 0 to 7 are distinct and consecutive; App.mMenuIndex starts at -1, outside this
	 * range.
	 */
	int						LOGIN												= 0;
	int						MY_STORAGE											= 1;
	int						LOCKER												= 2;
	int						DOWNLOAD											= 3;
    int                     RECEIVED_DATA                                       = 4;
    int                     PREFERENCES                                         = 5;
    int                     INFORMATION_USE                                     = 6;
    int						NOTI												= 7;
    
    // request code
    public static final int RESULT_LOGIN										= 0;

}
