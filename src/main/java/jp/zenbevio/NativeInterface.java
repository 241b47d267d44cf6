/*
 * Handles Unity's request to leave the Unity screen, choosing the action from a state string and
 * the activity type held by UnityActivity. The first call after UnityActivity starts only sets its
 * mInit flag. Later calls open the web login for LOGIN when the network is up, clear the saved
 * vm_idx for LOGOUT, and otherwise bring back the native screen that matches the activity type.
 * Get returns one lazily created instance.
 */
package jp.zenbevio;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import kr.ixvito.bigplayplus.activity.BuyingListActivity;
import kr.ixvito.bigplayplus.activity.DownloadActivity;
import kr.ixvito.bigplayplus.activity.LoginWebActivity;
import kr.ixvito.bigplayplus.activity.MediaFileActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.common.Util;

public class NativeInterface {
	static String TAG = "NativeInterface";
	static NativeInterface instace = null;

	public static NativeInterface Get() {
		if(instace == null)
			instace = new NativeInterface();
		return instace;
	}
	
	public static void CloseUnity(String state) {
		UnityActivity unityAct = (UnityActivity)UnityPlayer.currentActivity;	

		Class<?> cls = null;
		
		// mInit is checked first, so a LOGIN or LOGOUT state on the first call is swallowed too.
		if(unityAct != null && unityAct.mInit == false) {
			unityAct.mInit = true;
		}else if("LOGIN".equals(state)) {
			if(unityAct != null) {
				if(Util.getNetworkConnect(unityAct)) {
					final Intent unity_intent = new Intent(unityAct ,LoginWebActivity.class);
					unity_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					unity_intent.putExtra("mUnityPlayState",true);
					// RESULT_LOGIN is what onActivityResult waits for to send NativeVRIn after a
					// successful login.
					unityAct.startActivityForResult(unity_intent, Const.RESULT_LOGIN);
					unityAct.overridePendingTransition(0, 0);
				}
			}
		}else if ("LOGOUT".equals(state)){
			// LOGOUT only clears the stored id; no screen change happens.
			PreferenceManager mPref = App.getPref();		
			mPref.setString("vm_idx", "");
		}else if(unityAct != null) {
			int type = unityAct.getActivityType();
			// Types map to screens as 1 storage, 2 media files, 3 downloads and 4 purchase list;
			// any other type leaves cls null.
			if(type == 1) cls = MyStorageActivity.class;
			else if(type == 4) cls = BuyingListActivity.class;
			else if(type == 2) cls = MediaFileActivity.class;
			else if(type == 3) cls = DownloadActivity.class;
		
			if(cls != null) {
				final Intent backIntent = new Intent(unityAct ,cls);
				// REORDER_TO_FRONT brings an existing instance of the screen forward instead of
				// stacking a new one.
				backIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Only the media-file and purchase-list screens get the unity_intro extra.
				if(type == 2 ||type == 4)
					backIntent.putExtra("unity_intro",true);
				unityAct.startActivity(backIntent);
				unityAct.overridePendingTransition(0, 0);
			}else if(type == UnityActivity.WEB_INTRO_UNITY_FINISH) {
				Intent broadcast = new Intent("kr.ixvito.bigplayplus.ActivityFinish");
				broadcast.putExtra("finish_state", true);
				unityAct.sendBroadcast(broadcast);
				
				final Intent myStorage = new Intent(unityAct ,MyStorageActivity.class);
				myStorage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				unityAct.startActivity(myStorage);
				unityAct.overridePendingTransition(0, 0);
			}
	
		}
	}
}
