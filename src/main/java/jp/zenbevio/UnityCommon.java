/*
 * Brings UnityActivity to the front, starting it if needed, and then sends a message to the Unity
 * object named Control once UnityPlayer.currentActivity is set. Each native method builds a
 * comma-separated message that holds an id joined by ';' to the saved id value, then KR, then
 * fields that depend on the call. It passes that message to CallUnity together with the activity
 * type. CallUnity first stores the type in the running UnityActivity and in VideoPluginManager.
 */
package jp.zenbevio;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.calveren.videoplugin.VideoPluginManager;
import com.unity3d.player.UnityPlayer;

import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.PreferenceManager;

public class UnityCommon {
	private static final String TAG = "UnityCommon";
	public static final String NativeIntent = "NativeIntent";
	public static final String NativeOnlinePlay = "NativeOnlinePlay";
	public static final String NativeLocalPlay = "NativeLocalPlay";
	public static final String NativeVRBig = "NativeVRBig";
	public static final String NativeVRIn = "NativeVRIn";
	
	private Activity mAct = null;
	
	public void CallUnity(final String sfunc,final String msg,int activityType) {
		MLog.d(TAG, "CallUnity:"+sfunc+","+msg);
		// currentActivity is null before Unity has started, and in that case the type travels as
		// an intent extra for onCreate.
		UnityActivity unityAct = (UnityActivity)UnityPlayer.currentActivity;
		if(unityAct != null) unityAct.setActivityType(activityType);
		VideoPluginManager.getInstance(mAct).setActivityType(activityType);
		final Intent intent = new Intent(mAct,UnityActivity.class); 
		if(unityAct == null) {
			intent.putExtra("activityType", activityType);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mAct.startActivity(intent);
		
		// Send message when UnityPlayer is Started.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
		    @Override
		    protected Void doInBackground(Void... params) {
		        // Wait for UnityPlayer
		    	while(UnityPlayer.currentActivity == null) {
		    		try {
						Thread.sleep(500);
						MLog.d(TAG, "CallUnity: Thread.sleep(500)");
					} catch (InterruptedException e) {
						MLog.d(TAG, "InterruptedException:"+e);
					}
		    	}
		        return null;
		    }

			@Override protected void onPostExecute(Void result) {MLog.d(TAG, "CallUnity: onPostExecute");
				UnityPlayer.UnitySendMessage("Control", sfunc, msg);
			}
		};
		task.execute();
	}
	
	public UnityCommon(Activity act) {
		mAct = act;
	}
	
	private String getIdValue() {
		PreferenceManager mPref = App.getPref();
		String idValue = mPref.getString("saveIdValue");
		// The leading ';' lets the result be appended to an id: with vm_idx 12 and saved id abc,
		// the message starts 12;abc.
		return ";"+idValue;
	}
	
	// 온라인 플레이
	public void nativeOnlinePlay(String videoName, String subtitleLang, String videoLang, String mVcode, int activityType) {
		CallUnity(NativeOnlinePlay, videoName+getIdValue()+",KR,"+subtitleLang+","+videoLang+","+mVcode,activityType);
	}
	
	public void nativeVRIn(int activityType) {
		CallUnity(NativeVRIn, getNativeVRInMsg(),activityType);
	}
	
	private String getNativeVRInMsg() {
		PreferenceManager mPref = App.getPref();
		String vmIdx = mPref.getString("vm_idx");
		// An empty vm_idx becomes 0, for example after a logout, which gives 0;abc,KR,2,0001 when
		// the saved id is abc.
		vmIdx = vmIdx.equals("") ? "0" : vmIdx;
		return vmIdx+getIdValue()+",KR,"+"2,0001";	
		
	}
	
	// Intent 로 전달하는방법
	public void nativeIntent(String msg, int activityType) {
		PreferenceManager mPref = App.getPref();
		String vmIdx = mPref.getString("vm_idx");
		vmIdx = vmIdx.equals("") ? "0" : vmIdx;
		// The VR prefix goes before the id: with vm_idx 7, saved id abc and msg x, the result is
		// VR,7;abc,KR,x.
		msg = "VR,"+vmIdx+getIdValue()+",KR,"+msg;
		
		CallUnity(NativeIntent, msg,activityType);
	}

	public void nativeVRBig(int call_flag, String domain, String exten, String sid, int activityType) {
		PreferenceManager mPref = App.getPref();
		String vmIdx = mPref.getString("vm_idx");
		vmIdx = vmIdx.equals("") ? "0" : vmIdx;
		// Fields follow as call_flag, exten, sid, domain, so domain comes last and not in
		// parameter order.
		String msg = "VR,"+vmIdx+getIdValue()+",KR,"+call_flag+","+exten+","+sid+","+domain;
		MLog.d(TAG, "MSG : "+msg);
		CallUnity(NativeVRBig, msg,activityType);
	}

	
}
