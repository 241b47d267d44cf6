/*
 * Hosts the UnityPlayer view and passes lifecycle, focus, configuration and input events on to it.
 * The activity type comes from the launch intent, with 1 as the default, and can be changed later
 * by setActivityType. NativeInterface reads the type to pick the screen to return to, and
 * onActivityResult passes it on after a login. While resumed, the activity keeps the screen on and
 * switches automatic brightness to manual, remembering this so that onPause can switch it back. On
 * destroy, a download whose vf_idx and file size were set and which is still in progress is marked
 * paused and its size is saved.
 */
package jp.zenbevio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.download.DownloadDB;
import kr.ixvito.bigplayplus.download.MediaFileDB;

public class UnityActivity extends Activity {
	private static final String TAG = "UnityActivity";
	/**
	 * Set by onNewIntent when the new intent carries REORDER_TO_FRONT, and read in onResume below
	 * Android N.
	 */
	private boolean mIsRestoredToTop = false;
	public UnityPlayer mUnityPlayer;
	private static final String objectName = "__VIDEO_PLUGIN_MANAGER";
	public final static int WEB_INTRO_UNITY_FINISH = -2;
	public boolean mInit = false;
	/**
	 * Stays -1 until onCreate reads the intent; NativeInterface acts on values 1 to 4 and
	 * WEB_INTRO_UNITY_FINISH.
	 */
	private int mActivityType = -1;
	private boolean mAutoBright = false;
	/**
	 * Both this and dl_file_size must be non-empty for appDataFinishCheck to touch the download
	 * database.
	 */
	private String vf_idx = "";
	private String dl_file_size = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, so it comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // no title bar
		super.onCreate(savedInstanceState);
		
		MLog.d(TAG, "onCreate");

		// UnityCommon adds this extra only when no Unity activity exists yet; later calls set the
		// type through setActivityType instead.
		mActivityType = getIntent().getIntExtra("activityType", 1);

		getWindow().setFormat(PixelFormat.RGBX_8888);
		mUnityPlayer = new UnityPlayer(this);

		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}

	/**
	 * REORDER_TO_FRONT 플래그로 다시 앞으로 온 경우를 기록한다
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MLog.d(TAG, "onNewIntent");
		// After setIntent, getIntent returns this intent from now on.
		setIntent(intent);
		
		mIsRestoredToTop = false;
		int nFlags = 0;
		nFlags = intent.getFlags();
		
		// Masking off every other flag leaves a nonzero value exactly when REORDER_TO_FRONT was
		// set.
		nFlags &= Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		if(nFlags>0) {
			mIsRestoredToTop = true;
		}
	}
	
	/**
	 * 태스크 루트가 아니면서 앞으로 다시 온 경우 태스크를 앞으로 옮긴다
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void finish_FLAG_ACTIVITY_REORDER_TO_FRONT() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Only a reordered activity that is not its task's root moves its task to the front;
			// this check together with onResume's below-N check limits it to API 19 through 23.
			if (isTaskRoot() == false && mIsRestoredToTop) {
	            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	            am.moveTaskToFront( getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
	        }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MLog.d(TAG, "onResume");
		mUnityPlayer.resume();
		ContentResolver resolver = getContentResolver();
	    try {
	        // If automatic brightness is on, that is remembered and brightness is set to manual;
	        // if the setting is missing, the exception is ignored and mAutoBright keeps its old
	        // value.
	        if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
	        	setAutoBright(true);
	        	Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	        }else {
	        	setAutoBright(false);
	        }
	    } catch (SettingNotFoundException snfe) {
	    }
	    
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
	    	finish_FLAG_ACTIVITY_REORDER_TO_FRONT();
	    }
	    
	   getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		MLog.d(TAG, "onPause");
		mUnityPlayer.pause();
		ContentResolver resolver = getContentResolver();
		// Automatic brightness is restored only if onResume turned it off.
		if(mAutoBright) {
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public int getActivityType() {
		return mActivityType;
	}

	public void setActivityType(int activityType) {
		this.mActivityType = activityType;
	}

	public boolean getAutoBright() {
		return this.mAutoBright;
	}

	public void setAutoBright(boolean autoBright) {
		this.mAutoBright = autoBright;
	}
	
	public void set_vf_idx(String vf_idx){
		this.vf_idx = vf_idx;
	}
	
	public void set_dl_file_size(String file_size){
		this.dl_file_size = file_size;
	}
	
	private void appDataFinishCheck(){
		if(vf_idx != null && !vf_idx.equals("") && dl_file_size != null && !dl_file_size.equals("")){
			DownloadDB db = DownloadDB.getInstance(getApplicationContext());
			// Only a download still in progress is paused and gets its current size stored, after
			// which both databases are closed.
			if(db.get_progress_state(vf_idx)){
				db.update_dl_state("dl_pause", vf_idx);
				db.update_dl_file_size(dl_file_size, vf_idx);
				db.close();
				MediaFileDB.getInstance(getApplicationContext()).close();
				PreferenceManager pref = App.getPref();
				// Without login_maintain the stored vm_idx is cleared, so later messages built by
				// UnityCommon send 0 as the id.
				if(!pref.getBoolean("login_maintain")){
					pref.setString("vm_idx", "");
				}	
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		MLog.d(TAG, "onDestroy");
		// Runs before super.onDestroy and before the player quits.
		appDataFinishCheck();
		super.onDestroy();
		mUnityPlayer.quit();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press goes to Unity first and then to the normal handling, except the volume
		// keys, which are applied here.
		mUnityPlayer.injectEvent(event);
		
		if(KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode() || 
				KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode()) {
			AudioManager audio =  (AudioManager)UnityPlayer.currentActivity.getSystemService( Context.AUDIO_SERVICE );
			// The key is applied to the music stream before the volume is read, so Unity receives the
			// new value. The key is then consumed, so the system does not apply it a second time.
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode() ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			int curr = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			UnityPlayer.UnitySendMessage(objectName, "OnGetVolumeSucceed", String.valueOf(curr));
			return true;
		}
		  
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored; only a successful login sends NativeVRIn again.
		if(resultCode != RESULT_OK) return;

		switch(requestCode) {
		case Const.RESULT_LOGIN:
			UnityCommon uc = new UnityCommon(this);
			uc.nativeVRIn(mActivityType);
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up events skip the default handling and return whatever Unity reports.
		return mUnityPlayer.injectEvent(event);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	/* API12 */
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_MULTIPLE events go straight to Unity; all others take the normal dispatch
		// path.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);

		return super.dispatchKeyEvent(event);
	}
}
