/*
 * Base activity that the app's screens extend to share a progress dialog, the left drawer menu, a
 * fading sort panel, login-state display, a broadcast-driven finish and network error popups. Menu
 * taps flow from onLeftMenuClick through setMenuCheck or loginCheck into startMenu, which opens
 * the target screen with CLEAR_TOP and finishes this one. Login goes to LoginWebActivity under
 * RESULT_LOGIN and comes back in onActivityResult, where the extras decide the next screen. A null
 * or empty "vm_idx" preference counts as logged out in loginCheck and setLoginStateLayout.
 * Subclasses must call initDrawerLayout and initSortLayout after setting their content view,
 * because the drawer and sort methods use the fields those fill.
 */
package kr.ixvito.bigplayplus.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.MyProgressDialog;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.common.Util;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Set in onCreate to the runtime subclass's simple name, so a MyStorageActivity instance logs
	 * under "MyStorageActivity".
	 */
	public String TAG;
	/**
	 * Written by onNewIntent and read by finish_FLAG_ACTIVITY_REORDER_TO_FRONT.
	 */
	private boolean mIsRestoredToTop = false;
	protected PreferenceManager mPref;
	public static final int MY_PERMISSION_REQUEST_STORAGE = 100;
	public static final int MY_PERMISSION_READ_PHONE_STATE = 101;
	/**
	 * Becomes true when this code starts the finish itself: back press, menu navigation, the
	 * finish broadcast, logout or vmIdxCheck. serviceFinishCheck logs its stop message only while
	 * this is false.
	 */
	private boolean mNormalFinish;
	/**
	 * Static, so a single dialog is shared by every instance; showing a new one dismisses whatever
	 * is showing, even when another activity opened it.
	 */
	private static MyProgressDialog mProgress;

	// sort layout view
	protected ImageView iv_day_check;
	protected LinearLayout mSortLayout;
	protected ImageView iv_name_check;
	protected ImageView iv_size_check;

	// drawerlayout view
	protected DrawerLayout drawer_layout;
	protected Button btn_slide_open;
	protected LinearLayout layout_left_contents;
	protected ImageView iv_menu_my_storage, iv_menu_locker, iv_menu_download, iv_menu_received_data, iv_menu_preferences, iv_menu_information_use;
	protected LinearLayout layout_logout;
	protected ImageButton ib_login;
	protected TextView tv_id;

	/**
	 * Created by initActivityFinishReceiver; destroyActivityFinishReceiver unregisters it and
	 * nulls it, so a second destroy call does nothing.
	 */
	private ActivityFinishReceiver mActivityFinishReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TAG = getClassName(getClass());
		mPref = App.getPref();
		mNormalFinish = false;

		MLog.d(TAG, "onCreate()");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mIsRestoredToTop = false;
		// Only an intent carrying FLAG_ACTIVITY_REORDER_TO_FRONT marks the activity as restored to
		// top.
		int intentFlags = intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		if (intentFlags > 0) {
			mIsRestoredToTop = true;
		}
	}

	/**
	 * Moves this task back to the front when the activity was reordered to the top
	 * and is not the task root (only below Android N).
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected void finish_FLAG_ACTIVITY_REORDER_TO_FRONT() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isTaskRoot() && mIsRestoredToTop) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are dropped before data is read, and any request code other
		// than RESULT_LOGIN falls through the switch doing nothing.
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
			case Const.RESULT_LOGIN:
				// "my_storage" is checked first and skips the toast. After that, "download",
				// "received_data" and "setting" are tried in that order and the first true one
				// wins. When none is set, the drawer header switches to the logged-in view in
				// place, like setLoginStateLayout's logged-in branch but without refreshing the
				// notice icon.
				if (data.getBooleanExtra("my_storage", false)) {
					setMenuCheck(Const.MY_STORAGE);
					startMenu(MyStorageActivity.class, false);
				} else {
					showToast(getString(R.string.login_complete));
					if (data.getBooleanExtra("download", false)) {
						setMenuCheck(Const.DOWNLOAD);
						startMenu(DownloadActivity.class, false);
					} else if (data.getBooleanExtra("received_data", false)) {
						setMenuCheck(Const.RECEIVED_DATA);
						startMenu(BuyingListActivity.class, false);
					} else if (data.getBooleanExtra("setting", false) || this instanceof SettingActivity) {
						((SettingActivity) this).loginRefresh();
					} else {
						layout_logout.setVisibility(View.VISIBLE);
						ib_login.setVisibility(View.GONE);
						tv_id.setText(mPref.getString("saveIdValue"));
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Set before super so that the finish the back press triggers counts as a normal one.
		mNormalFinish = true;
		super.onBackPressed();
		MLog.i(TAG, "onBackPressed()");
	}

	public String getClassName(Class<?> cls) {
		return cls.getSimpleName();
	}

	public void showProgress() {
		// No message, no timeout and cancellable; nothing is shown while this activity is
		// finishing.
		if (!isFinishing()) showProgress(this, null, 0, true);
	}

	public void showProgress(final Activity context, String msg, int timeout, boolean cancellable) {
		// 0 이전에 작업하던 프로세스 다시 또 호출 될 수 있으므로 체크
		if (context.isFinishing()) return;
		// The old dialog is dismissed first so that only one shows. If dismiss throws, the
		// exception is ignored and mProgress keeps its old value.
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
				mProgress = null;
			} catch (Exception e) {
			}
		}
		
		if (context.isFinishing()) return;
		mProgress = MyProgressDialog.show(context, "", msg, true, cancellable, null);

		// timeout is in milliseconds; 5000 dismisses after five seconds whatever dialog mProgress
		// holds by then, which can be a newer one. Zero or a negative value leaves the dialog up
		// until hideProgress runs.
		if (timeout > 0) {
			Runnable timeoutTask = new Runnable() {
				@Override
				public void run() {
					if (mProgress != null) {
						try {
							mProgress.dismiss();
							mProgress = null;
						} catch (Exception e) {
						}
					}
				}
			};
			mProgressHandler.postDelayed(timeoutTask, timeout);
		}
	}

	public void hideProgress() {
		// 0 이전에 작업하던 프로세스 다시 또 호출 될 수 있으므로 체크
		if (isFinishing()) return;
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
				mProgress = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the activity. Messages posted to it show or hide the progress on that thread, and
	 * any other what value is ignored. It also runs the progress timeout runnables.
	 */
	@SuppressLint("HandlerLeak") public Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
					case Const.SEND_SHOW_PROGRESS:
					showProgress();
					break;

					case Const.SEND_HIDE_PROGRESS:
					hideProgress();
					break;
			}
		}
	};

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	// Drawer Layout **************************************************************************************************(start)
	protected void initDrawerLayout() {

		// find view
		iv_menu_my_storage = (ImageView) findViewById(R.id.iv_menu_my_storage);
		// Every id looked up here must exist in the current content view; setMenuCheck,
		// onLeftMenuClick and setLoginStateLayout use these fields without null checks.
		iv_menu_locker = (ImageView) findViewById(R.id.iv_menu_locker);
		iv_menu_download = (ImageView) findViewById(R.id.iv_menu_download);
		iv_menu_received_data = (ImageView) findViewById(R.id.iv_menu_received_data);
		iv_menu_preferences = (ImageView) findViewById(R.id.iv_menu_preferences);
		iv_menu_information_use = (ImageView) findViewById(R.id.iv_menu_information_use);
		btn_slide_open = (Button) findViewById(R.id.btn_slide_open);
		drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		layout_left_contents = (LinearLayout) findViewById(R.id.layout_left_contents);
		ib_login = (ImageButton) findViewById(R.id.ib_login);

		// login layout
		layout_logout = (LinearLayout) findViewById(R.id.layout_logout);
		tv_id = (TextView) findViewById(R.id.tv_id);

		// version
		((TextView) findViewById(R.id.tv_version)).setText(Util.getVersionName(this));

		// drawer layout login
		setLoginStateLayout();

		// open layout click listener
		btn_slide_open = (Button) findViewById(R.id.btn_slide_open);
		// One button toggles the drawer: it closes the drawer when open and opens it otherwise.
		btn_slide_open.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (drawer_layout.isDrawerOpen(layout_left_contents)) {
					drawer_layout.closeDrawer(layout_left_contents);
				} else {
					drawer_layout.openDrawer(layout_left_contents);
				}
			}
		});
	}

	// 뒤로가기 keypad 이벤트 (slide menu open)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the drawer open, back closes it and skips the super call. With a closed drawer, or
		// drawer_layout still null because initDrawerLayout never ran, the case falls through to
		// super.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			if (drawer_layout != null) {
				if (drawer_layout.isDrawerOpen(layout_left_contents)) {
					drawer_layout.closeDrawer(layout_left_contents);
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes the drawer first. An item whose index already equals App.mMenuIndex does nothing
	 * more, so tapping the current screen only closes the menu. Download and received data go
	 * through loginCheck, and btn_setting shares the preferences branch.
	 */
	public void onLeftMenuClick(View v) {

		drawer_layout.closeDrawer(layout_left_contents);
		switch (v.getId()) {
			case R.id.layout_my_storage:
				if (App.mMenuIndex != Const.MY_STORAGE) {
					setMenuCheck(Const.MY_STORAGE);
					startMenu(MyStorageActivity.class, true);
				}
				break;

			case R.id.layout_locker:
				if (App.mMenuIndex != Const.LOCKER) {
					setMenuCheck(Const.LOCKER);
					startMenu(MediaFileActivity.class, true);
				}
				break;

			case R.id.layout_download:
				loginCheck(Const.DOWNLOAD, true, DownloadActivity.class);
				break;

			case R.id.layout_received_data:
				loginCheck(Const.RECEIVED_DATA, false, BuyingListActivity.class);
				break;

			case R.id.btn_setting:
			case R.id.layout_preferences:
				if (App.mMenuIndex != Const.PREFERENCES) {
					setMenuCheck(Const.PREFERENCES);
					startMenu(SettingActivity.class, true);
				}
				break;

			case R.id.layout_information_use:
				if (App.mMenuIndex != Const.INFORMATION_USE) {
					setMenuCheck(Const.INFORMATION_USE);
					startMenu(InformationActivity.class, true);
				}
				break;

			// Unlike the menu items, login keeps this activity alive so that onActivityResult
			// receives the outcome.
			case R.id.ib_login:
				if (App.mMenuIndex != Const.LOGIN) {
					startLoginActivity();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Hides all six check marks, then shows only the one for check; LOGIN or an unmatched value
	 * leaves all of them hidden.
	 */
	protected void setMenuCheck(int check) {
		iv_menu_my_storage.setVisibility(View.GONE);
		iv_menu_locker.setVisibility(View.GONE);
		iv_menu_download.setVisibility(View.GONE);
		iv_menu_received_data.setVisibility(View.GONE);
		iv_menu_preferences.setVisibility(View.GONE);
		iv_menu_information_use.setVisibility(View.GONE);

		switch (check) {
			case Const.LOGIN:
				break;

			case Const.MY_STORAGE:
				iv_menu_my_storage.setVisibility(View.VISIBLE);
				break;

			case Const.LOCKER:
				iv_menu_locker.setVisibility(View.VISIBLE);
				break;

			case Const.DOWNLOAD:
				iv_menu_download.setVisibility(View.VISIBLE);
				break;

			case Const.RECEIVED_DATA:
				iv_menu_received_data.setVisibility(View.VISIBLE);
				break;

			case Const.PREFERENCES:
				iv_menu_preferences.setVisibility(View.VISIBLE);
				break;

			case Const.INFORMATION_USE:
				iv_menu_information_use.setVisibility(View.VISIBLE);
				break;
		}
	}
	// Drawer Layout **************************************************************************************************(end)

	// Sort Layout **************************************************************************************************(start)
	protected void initSortLayout() {
		mSortLayout = (LinearLayout) findViewById(R.id.layout_sort);

		iv_day_check = (ImageView) findViewById(R.id.iv_day_check);
		iv_name_check = (ImageView) findViewById(R.id.iv_name_check);
		iv_size_check = (ImageView) findViewById(R.id.iv_size_check);
	}

	/**
	 * true fades the panel in. false runs the fade-out and sets GONE only in onAnimationEnd, so
	 * the panel stays on screen until the fade finishes.
	 */
	protected void setSortLayout(final boolean visibility) {

		if (visibility) {
			mSortLayout.setVisibility(View.VISIBLE);

			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			mSortLayout.startAnimation(anim);
		} else {
			mSortLayout.setVisibility(View.VISIBLE);

			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mSortLayout.setVisibility(View.GONE);
				}
			});
			mSortLayout.startAnimation(anim);
		}
	}

	// login check popup
	private void loginPopUp(final boolean downloadFlag) {
		// downloadFlag picks the extra for LoginWebActivity: true puts "download", false puts
		// "received_data". Cancel only closes the dialog.
		new AlertDialog.Builder(this).setTitle(getString(R.string.alert)).setMessage(getString(R.string.login_check)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Intent intent = new Intent(BaseActivity.this, LoginWebActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (downloadFlag) {
					intent.putExtra("download", true);
				} else {
					intent.putExtra("received_data", true);
				}
				// RESULT_LOGIN brings the result back to onActivityResult, where the extra put
				// here decides which screen opens.
				startActivityForResult(intent, Const.RESULT_LOGIN);
				overridePendingTransition(0, 0);
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * delay true waits 300 ms, as used after a drawer tap. false, as used from onActivityResult,
	 * posts with zero delay to run on a later pass of this thread's looper. The target starts with
	 * CLEAR_TOP and no transition, and this activity finishes as a normal finish.
	 */
	private void startMenu(final Class<?> cls, boolean delay) {

		int delayMills = 0;
		if (delay) delayMills = 300;

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent(BaseActivity.this, cls);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
				mNormalFinish = true;
				finish();
			}
		}, delayMills);
	}

	/**
	 * Always waits 300 ms, then opens login for a result without finishing this activity.
	 */
	private void startLoginActivity() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(BaseActivity.this, LoginWebActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, Const.RESULT_LOGIN);
				overridePendingTransition(0, 0);
			}
		}, 300);
	}

	/**
	 * A null or empty vm_idx shows the login popup instead of navigating. Otherwise menuIndex
	 * guards against reopening the current screen, while downloadFlag alone picks the check mark.
	 */
	private void loginCheck(final int menuIndex, final boolean downloadFlag, Class<?> cls) {
		String vmIdx = mPref.getString("vm_idx");
		if (vmIdx == null || vmIdx.equals("")) {
			loginPopUp(downloadFlag);
			return;
		}

		if (App.mMenuIndex != menuIndex) {
			if (downloadFlag) setMenuCheck(Const.DOWNLOAD);
			else setMenuCheck(Const.RECEIVED_DATA);
			startMenu(cls, true);
		}
	}

	protected void startMyStorageActivity() {
		final Intent intent = new Intent(this, MyStorageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * A null or empty vm_idx shows the login button. Any other value shows the logout layout with
	 * the saved id. The notice icon is refreshed in both cases.
	 */
	protected void setLoginStateLayout() {
		String vmIdx = mPref.getString("vm_idx");
		if (vmIdx == null || vmIdx.equals("")) {
			layout_logout.setVisibility(View.GONE);
			ib_login.setVisibility(View.VISIBLE);
		} else {
			layout_logout.setVisibility(View.VISIBLE);
			ib_login.setVisibility(View.GONE);
			tv_id.setText(mPref.getString("saveIdValue"));
		}

		setMenuNotice();
	}

	protected void setMenuNotice() {
		// Visible only when App.getNotice() returns exactly "Y"; null or any other value hides it.
		findViewById(R.id.iv_menu_notice).setVisibility("Y".equals(App.getNotice()) ? View.VISIBLE : View.GONE);
	}
	// Sort Layout **************************************************************************************************(end)

	protected void serviceFinishCheck() {
		MLog.d("BaseActivity", TAG + " serviceFinishCheck CALL");
		// Both logs use the fixed tag "BaseActivity", with the subclass TAG placed inside the
		// message.
		if (!mNormalFinish) {
			MLog.d("BaseActivity", TAG + " DownloadService STOP");
		}
	}

	private class ActivityFinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only when finish_state is true. A WebIntroActivity that also gets
			// download_intro forwards a web_intro_download broadcast instead of finishing; every
			// other case finishes.
			if (intent.getBooleanExtra("finish_state", false)) {
				if (BaseActivity.this instanceof WebIntroActivity && intent.getBooleanExtra("download_intro", false)) {
					Intent sendIntent = new Intent("kr.ixvito.bigplayplus.WebIntroActivity");
					sendIntent.putExtra("web_intro_download", true);
					sendBroadcast(sendIntent);
				} else {
					mNormalFinish = true;
					finish();
				}
			}
		}
	}

	protected void initActivityFinishReceiver() {
		mActivityFinishReceiver = new ActivityFinishReceiver();
		// Listens for the "kr.ixvito.bigplayplus.ActivityFinish" action; pair it with
		// destroyActivityFinishReceiver so the receiver gets unregistered.
		registerReceiver(mActivityFinishReceiver, new IntentFilter("kr.ixvito.bigplayplus.ActivityFinish"));
	}

	protected void destroyActivityFinishReceiver() {
		if (mActivityFinishReceiver != null) {
			unregisterReceiver(mActivityFinishReceiver);
			mActivityFinishReceiver = null;
		}
	}

	protected void showNetworkPopup(String code, String msg) {
		if (msg != null && !msg.equals("")) {
			// code is a base-10 integer, or empty when no reply came; 17 logs the user out after
			// the popup, while a null or empty message shows nothing.
			int errorCode = code.equals("") ? 0 : Integer.parseInt(code, 10);
			if (errorCode == 17) {
				errorLogoutPopup(msg);
			} else {
				// Any nonzero code other than 17, such as "3", gets the plain popup with msg.
				Util.defaultPopup(this, msg);
			}
		}
	}

	private void errorLogoutPopup(String msg) {
		// Not cancelable, so only OK closes it, and OK always logs the user out.
		new AlertDialog.Builder(this).setTitle(getString(R.string.alert)).setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				logoutMyStorage();
			}
		}).create().show();
	}

	private void logoutMyStorage() {
		// Emptying vm_idx makes loginCheck, setLoginStateLayout and vmIdxCheck treat the user as
		// logged out from then on.
		mPref.setBoolean("login_maintain", false);
		mPref.setString("autoLoginYN", "N");
		mPref.setString("login_pw", "");
		mPref.setString("vm_idx", "");

		// MyStorageActivity opens with CLEAR_TOP, then this activity finishes as a normal finish.
		startMyStorageActivity();

		mNormalFinish = true;
		finish();
	}

	protected void vmIdxCheck() {
		String vmIdx = mPref.getString("vm_idx");

		// Empty vm_idx sends the user to MyStorageActivity with REORDER_TO_FRONT, which brings an
		// existing instance forward. That flag is what onNewIntent looks for when it sets
		// mIsRestoredToTop.
		if (vmIdx.equals("")) {
			final Intent intent = new Intent(this, MyStorageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			overridePendingTransition(0, 0);

			mNormalFinish = true;
			finish();
		}
	}

	@Override
	protected void onPause() {
		// The sort panel is hidden without animation on pause, so it is closed when the screen
		// comes back.
		if (mSortLayout != null && mSortLayout.getVisibility() == View.VISIBLE) {
			mSortLayout.setVisibility(View.GONE);
		}
		super.onPause();
	}
}
