/*
 * Holds process-wide app state: on creation it builds one shared PreferenceManager, and static
 * accessors expose it, a notice string and a menu index to other code.
 */
package kr.ixvito.bigplayplus.common;

import android.app.Application;

public class App extends Application {

	private static final String TAG = "BIG_VR_APP";
	
	public static int   mMenuIndex			= -1;
	private static String mNotice 			= "";
	
	private static PreferenceManager mPref	= null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		MLog.d(TAG, "Big VR App onCreate");
		initialize();
	}
	
	/**
	 * 
	 * @desc    Application 초기화
	 * @return  void
	 */
	private void initialize() {
		// The null check keeps the first manager if initialize runs again.
		if (mPref	== null)		mPref	= PreferenceManager.getInstance(this, Const.PREF_BIG_VR);
	}
		
	public static PreferenceManager getPref()					{ return mPref; }

	public static String getNotice()							{ return mNotice; }
	public static void setNotice(String notice)					{ mNotice = notice; }
}
