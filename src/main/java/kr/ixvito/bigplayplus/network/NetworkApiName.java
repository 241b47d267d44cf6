/*
 * Holds the script names that requests are sent to. Entries with a semicolon suffix share a script
 * with another entry; the suffix only tells them apart by name, and NetworkCommonData strips it
 * when it builds the URL.
 */
package kr.ixvito.bigplayplus.network;

public class NetworkApiName {
	
	public static final String appver = "appver.php";
	public static final String login_check = "login_check.php";
	public static final String chkLog = "chkLog.php";
	public static final String category = "category.php";
	public static final String comm = "comm.php";
    public static final String drm_check = "comm.php;drm";
	public static final String buy_action = "buy_action.php";
	public static final String buy_list = "buy_list.php";
	public static final String buy_file_list = "buy_filelist.php";
	public static final String buy_download = "buy_filelist.php;download";
	public static final String buy_del = "buy_del.php";

}
