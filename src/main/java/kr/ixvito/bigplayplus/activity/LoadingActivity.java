/*
 * Runs the launch sequence: after a version check, it walks through storage, phone-state and
 * system-settings permissions, then opens the storage screen, running a login check first when the
 * user chose to stay logged in. Each step starts from a network or permission callback.
 * AppVerApi's reply in getNetworkData starts the permission chain. Each granted permission
 * re-enters checkPermission to ask for the next one. A granted settings permission is picked up in
 * onResume through mSettingState. mSettingState is shared between checkPermission, onResume and
 * onRestart.
 */
package kr.ixvito.bigplayplus.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.network.BaseObj;
import kr.ixvito.bigplayplus.network.NetworkCommonData;
import kr.ixvito.bigplayplus.network.api.AppVerApi;
import kr.ixvito.bigplayplus.network.api.LoginCheckApi;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity implements
		NetworkCommonData.NetworkInterface {

	private AppVerApi mAppVerApi;
	private LoginCheckApi mLoginCheckApi;

	/**
	 * True only while the user has been sent to the write-settings screen; it tells onResume and
	 * onRestart that the return is from that screen.
	 */
	private boolean mSettingState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.activity_loading);

		// The version reply arrives in getNetworkData as "appver.php", and the rest of the launch
		// starts from there.
		mAppVerApi = new AppVerApi(this);
		mAppVerApi.start();

		Intent intent = getIntent();
		String link = intent.getStringExtra("go_url");
		boolean web = intent.getBooleanExtra("web_intro", false);
		// An external link or web intro asks any screen listening for this action to finish, so
		// startMyStorage can bring the storage screen forward with the link.
		if(link != null || web) {
			Intent sendIntent = new Intent("kr.ixvito.bigplayplus.ActivityFinish");
			sendIntent.putExtra("finish_state", true);
			sendBroadcast(sendIntent);
		}
		// Runs on the main thread during creation, before any network reply is handled.
		initCategory();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void checkPermission() {
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSION_REQUEST_STORAGE);
		} else if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[] { Manifest.permission.READ_PHONE_STATE }, MY_PERMISSION_READ_PHONE_STATE);
		} else {
			if (!Settings.System.canWrite(this)) {
				MLog.d(TAG, "Settings.System.canWrite(this)");
				// Set before leaving so that onRestart or onResume can tell this return apart from
				// other resumes.
				mSettingState = true;
				Intent intent = new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else
				startActivity();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Also runs on the first resume after onCreate, where mSettingState is still false, so
			// nothing happens then.
			settingPage();
		}
	}

	/**
	 * Runs when the user comes back from the write-settings screen, which stopped this activity
	 * (the resume right after the permission dialog does not pass here); without the grant the
	 * launch cannot go on, so the activity finishes.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onRestart() {
		super.onRestart();
		if (mSettingState && !Settings.System.canWrite(this)) {
			finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void settingPage() {
		// Clearing the flag first keeps a second resume from launching the next step twice.
		if (mSettingState && Settings.System.canWrite(this)) {
			mSettingState = false;
			startActivity();
		}
	}

	// 권한 체크
	public void permissionPopup(int[] grantResults, String str) {
		// An empty result array, such as after a cancelled request, counts as granted here, so
		// checkPermission simply asks again for whatever is still missing.
		Boolean allGranted = true;

		for (int permission : grantResults) {
			if (permission != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}
		}

		if (allGranted)
			checkPermission();
		else {
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.alert))
					.setMessage(str)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// Leaves this screen and opens the app's system details page
									// so the user can grant the permission by hand.
									finish();
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.setData(Uri.parse("package:"
											+ "kr.ixvito.bigplayplus"));
									startActivity(intent);
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									finish();
								}
							})
					.create();
			// Finishes on any dismissal, so every way of closing the dialog ends the launch.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			alert.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSION_REQUEST_STORAGE:
			permissionPopup(grantResults,
					getString(R.string.storage_permission_check));
			break;
		case MY_PERMISSION_READ_PHONE_STATE:
			permissionPopup(grantResults,
					getString(R.string.read_phone_permission_check));
			break;
		}
	}

	private void startActivity() {
		// With a saved "stay logged in" choice, the server check runs first and its reply reaches
		// getNetworkData as "login_check.php"; otherwise the storage screen opens directly.
		if (mPref.getBoolean("login_maintain")) {
			mLoginCheckApi = new LoginCheckApi(this);
			mLoginCheckApi.start();
		} else {
			startMyStorage();
		}
	}

	private void startMyStorage() {
		Handler mHandler = new Handler();

		// The storage screen opens 500 ms later, and the loading screen finishes right after
		// starting it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(LoadingActivity.this, MyStorageActivity.class);

				// The first run only marks the intro for the storage screen and sets both
				// first-run preferences, so later launches skip it.
				if(!mPref.getBoolean("info_start")) {
					intent.putExtra("mLoadingIntro", true );
					mPref.setBoolean("info_start", true);
					mPref.setBoolean("network_use_noti",true);
				}

				String link = getIntent().getStringExtra("go_url");
				boolean web = getIntent().getBooleanExtra("web_intro", false);
				if(link != null || web) {
					// Brings an existing storage screen forward instead of stacking a new one, and
					// passes on the link if one came in.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					if(link != null)
						intent.putExtra("go_url", link);

				}
				startActivity(intent);
				finish();
			}
		}, 500);
	}

	@Override
	public void getNetworkData(JSONObject jsonObj, String apiName,
			BaseObj baseObj, String code, String errorMsg) {
		if ("appver.php".equals(apiName)) {
			String version = mAppVerApi.getData(jsonObj, baseObj);

			// The update prompt appears only for a non-empty version that Util.getUpgrade accepts;
			// an empty or null version goes straight on with the launch.
			if (version != null && !version.equals("")
					&& Util.getUpgrade(this, version)) {
				goVersionCheck();
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					checkPermission();
				else
					startActivity();
			}
		} else if ("login_check.php".equals(apiName)) {
			// A null body means the check produced no data, so the saved login is cleared and
			// later launches stop auto-checking.
			if (jsonObj == null) {
				mPref.setBoolean("login_maintain", false);
				mPref.setString("autoLoginYN", "N");
				mPref.setString("login_pw", "");
				mPref.setString("vm_idx", "");
			}

			// The storage screen opens in every case; a server error message only puts an
			// acknowledgement dialog before it.
			if (errorMsg != null && !errorMsg.equals("")) {
				AlertDialog alert = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.alert)).setMessage(errorMsg)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								startMyStorage();
							}
						}).create();
				alert.show();
			} else {
				startMyStorage();
			}
		}
	}

	private void goVersionCheck() {
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.alert))
				.setMessage(getString(R.string.update_check))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								finish();
								goMarket();
							}
						})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Declining the update goes on exactly as if no update were
								// needed.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
									checkPermission();
								else
									startActivity();
							}
						}).create();
		alert.show();
	}

	private void goMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		startActivity(intent);
	}

	private void initCategory() {
		// The asset is copied and decoded only once; after a non-empty value is stored, later
		// launches return here at once.
		String category = mPref.getString("category_list");

		if(category != null && !category.equals(""))
			return;

		// getFilesDir() is turned into its path string, giving a folder inside the app's private
		// storage.
		String path = getFilesDir() + "/category_list";
		String file = path + "/category.txt";
		String fileName = "category.txt";

		try {
			File dir = new File(path);
			if(!dir.exists()) {
				dir.mkdir();
			}

			File categoryTxt = new File(file);
			// The bundled asset is copied in 1024-byte chunks only when no copy exists yet, so an
			// existing file is reused.
			if(!categoryTxt.exists()) {
				categoryTxt.createNewFile();

				InputStream in = getAssets().open(fileName);
				FileOutputStream fout = new FileOutputStream(file);

				int i = 0;
				byte[] input = new byte[1024];
				while((i = in.read(input)) != -1)
					fout.write(input, 0, i);

				in.close();
				fout.flush();
				fout.close();
			}

			FileInputStream fis = new FileInputStream(categoryTxt);

			// The buffer is sized to the whole file so one read takes in the full text, which is
			// then URL-decoded as UTF-8 before it is stored.
			int length = (int) categoryTxt.length();
			byte[] buffer = new byte[length];
			fis.read(buffer);
			String s = new String(buffer);
			s = URLDecoder.decode(s, "UTF-8");
			mPref.setString("category_list", s);
			fis.close();
		} catch (Exception e) {
			MLog.d(TAG, "Exception : " + e.toString());
		}
	}

	@Override
	protected void onDestroy() {
		// Both API threads are stopped so neither can call back into a destroyed activity; the
		// login check exists only if startActivity created it.
		if (mAppVerApi != null)
			mAppVerApi.stopNetworkThread();
		if (mLoginCheckApi != null)
			mLoginCheckApi.stopNetworkThread();
		super.onDestroy();
	}
}
