/*
 * Stateless static helpers that the app calls from its screens and services: they read device,
 * package, network, storage and sensor state, compare version strings, build view and uninstall
 * intents, and fetch images or files over HTTP. The network and gyroscope checks also show a
 * one-button alert when the check fails, so they need a context that can host a dialog. Server
 * URLs can have their origin swapped through a system property before they are used. Nothing is
 * kept between calls except the log tag.
 */
package kr.ixvito.bigplayplus.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import kr.ixvito.bigplayplus.R;

public class Util {

	private static final String TAG = "BigPlay_Util";

	// 단말기 정보를 구해옴
	@SuppressLint("HardwareIds")
	public static String getDeviceID(Context mContext) {
		// ANDROID_ID is read first, and the serial found by reflection on Build is appended to it,
		// so the id is the two strings joined with no separator.
		String devId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		String serial = null;
		try {
			// Reflection reaches Build.SERIAL without referencing the field directly; either
			// failure only prints a stack trace and leaves serial as null.
			Field serialField = Build.class.getField("SERIAL");
			serial = (String) serialField.get(null);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return devId + serial;
	}

	// 난수 문자열 만들기
	public static String getRandom() {
		String iRandom;

		Random rnd = new Random();
		// The bound is exclusive, so the string holds a value from 0 to 999999998 with no zero
		// padding, which gives one to nine digits.
		iRandom = String.valueOf(rnd.nextInt(999999999));

		return iRandom;
	}

	// 최신 업데이트 버전을 체크
	public static boolean getUpgrade(Activity acv, String sLatestVersion) {
		boolean iUpgrade = false;
		try {
			// 패키지 정보를 얻기
			PackageInfo info = acv.getPackageManager().getPackageInfo(acv.getPackageName(), 0);

			// Both sides go through the same weighting: a latest version of "1.3.0" (10300)
			// against an installed "1.2.9" (10209) returns true. Parse exceptions from either
			// string are not caught here, and only a missing package is.
			if (versionParseInt(sLatestVersion) > versionParseInt(info.versionName))
				iUpgrade = true;
			else
				iUpgrade = false;

		} catch (PackageManager.NameNotFoundException e) {
		}

		return iUpgrade;
	}

	// 0.0.0 버전 형식을 . 으로 구분하여 정수 계산.
	private static int versionParseInt(String sVer) {
		String[] arrVer = sVer.split("\\.");

		// Each part is weighted by two decimal digits, so "1.2.3" gives 10203 and "1.10.0" gives
		// 11000; a missing third part counts as 0 ("1.2" is "1.2.0"). A version with fewer than
		// two parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
		// NumberFormatException.
		int iVer = Integer.parseInt(arrVer[0]) * 10000 + Integer.parseInt(arrVer[1]) * 100 + (arrVer.length > 2 ? Integer.parseInt(arrVer[2]) : 0);

		return iVer;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// 네트워크 연결 체크.
	// ////////////////////////////////////////////////////////////////////////////////
	public static boolean getNetworkConnect(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network, meaning none at all, counts the same as one that exists but is
		// not connected.
		NetworkInfo netWorkInfos = connectivityManager.getActiveNetworkInfo();
		if (netWorkInfos != null && netWorkInfos.isConnected()) {
			return true;
		}
		return false;
	}

	// 네트워크 연결을 확인
	public static boolean networkCheck(Activity act) {
		boolean iNetwork = true;

		// The alert only informs the user; the method returns false right away without waiting for
		// the button.
		if (!getNetworkConnect(act)) { // 네트워크 연결을 확인.
			iNetwork = false;

			AlertDialog.Builder alt = new AlertDialog.Builder(act);
			alt.setTitle(act.getString(R.string.alert)).setMessage(act.getString(R.string.network_not_connect_msg)).setPositiveButton(act.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			}).create().show();
		}

		return iNetwork;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// 단말 정보 구하기.
	// ////////////////////////////////////////////////////////////////////////////////
	public static DisplayMetrics getDisplayMetrics(Activity ctx) {
		Display dis = ctx.getWindowManager().getDefaultDisplay();
		DisplayMetrics matrix = new DisplayMetrics();
		dis.getMetrics(matrix);
		return matrix;
	}

	// 디바이스 용량 확인
	public static String getTotalSize(float size) {
		float GB, MB, KB;

		KB = 1024.0f;
		MB = KB * KB;
		GB = MB * KB;
		String totalSize = "";

		// Each branch divides by the largest unit the value reaches: 1536 gives "1.5 KB" and
		// 3221225472 gives "3.0 GB". A value of 1024 GB or more matches no branch and returns "".
		// String.format uses the default locale, so the decimal mark can be a comma.
		if (size < KB) {
			totalSize = String.format("%.1f", size) + " bytes";
		} else if (size < MB) {
			totalSize = String.format("%.1f", size / KB) + " KB";
		} else if (size < GB) {
			totalSize = String.format("%.1f", size / MB) + " MB";
		} else if (size < GB * KB) {
			totalSize = String.format("%.1f", size / GB) + " GB";
		}

		return totalSize;
	}

	// 어플리케이션 버전명을 가져옴.
	public static String getVersionName(Context context) {
		// A null context or a missing package both give "" rather than null.
		if (context == null) {
			return "";
		}
		String verName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			verName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	public static void mediaPlay(Activity activity, String path) {

		File viewFile;
		Intent i = new Intent(Intent.ACTION_VIEW);

		Uri uri;
		if (path.contains("file://")) {
			String[] arrStrs = path.split("file://");
			viewFile = new File(arrStrs[1]);
			uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", viewFile);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.parse(path);
		}
		i.setDataAndType(uri, "video/*");
		activity.startActivity(i);
	}

	// The system property bigplay.server (scheme://host[:port]), when set, replaces the origin of
	// a server URL the app builds.
	public static String origin(String defaultUrl) {
		String server = System.getProperty("bigplay.server");
		if (server == null || server.length() == 0)
			return defaultUrl;
		return server + defaultUrl.substring(defaultUrl.indexOf('/', defaultUrl.indexOf("//") + 2));
	}

	public static String getMD5(String sText) {
		String MD5 = null;

		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(sText.getBytes());
			// The signum of 1 makes BigInteger read the digest bytes as a positive number before
			// it renders them in base 16.
			MD5 = new BigInteger(1, digest.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return MD5;
	}

	public static boolean isWiFi(Context context) {
		boolean isWiFi = false;

		try {
			ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFi = connectManager.getActiveNetworkInfo();

			if (mWiFi != null) {
				// Only the active network's type is checked. Any exception, such as a missing
				// service, is swallowed and reported as false.
				if (mWiFi.getType() == ConnectivityManager.TYPE_WIFI) {
					isWiFi = true;
				}
			}
		} catch (Exception e) {
		}

		return isWiFi;
	}

	public static String getAvailableMemorySize() {

		StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The block size times the number of available blocks gives the free bytes on external
		// storage, returned as a decimal string so that checkMemoryFull can parse it back.
		long availableSize = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();

		return String.valueOf(availableSize);
	}

	// Contents 다운시 자이로 센서 지원여부에 따라 알럿 출력 - 자이로 센서 타입 사용
	public static boolean gyroSensorCheck(Context ctx) {
		boolean bGyroYn = false;
		SensorManager maSensorService = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// A null default gyroscope sensor is the only sign that the hardware is absent.
		Sensor maSensor = maSensorService.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		if (maSensor != null) {
			bGyroYn = true;
		}

		if (!bGyroYn) {
			AlertDialog.Builder alt = new AlertDialog.Builder(ctx);
			alt.setTitle(ctx.getString(R.string.alert)).setMessage(ctx.getString(R.string.gyro_check)).setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			}).create().show();
		}

		return bGyroYn;
	}

	// default popup
	public static void defaultPopup(Context ctx, String msg) {
		AlertDialog.Builder alt = new AlertDialog.Builder(ctx);
		alt.setTitle(ctx.getString(R.string.alert)).setMessage(msg).setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		}).create().show();
	}

	// 캡쳐 시 캡쳐이미지 해상도와 그려지는 montage 해상도 처리를 위해 컨텐츠 해상도를 얻어옴.
	public static Point getContentsResolution(String sFilepath) {
		Point point = null;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// An empty header map is passed along with the parsed path string, so local paths and
		// network URLs go through the same call.
		retriever.setDataSource(Uri.parse(sFilepath).toString(), new HashMap<String, String>());
		// parseInt throws if the file has no video track and the value is null.
		String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		try {
			// The retriever is released before parsing. The width and height strings have already
			// been extracted, so they stay valid afterwards.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}

		point = new Point();
		point.x = Integer.parseInt(width);
		point.y = Integer.parseInt(height);

		return point;
	}

	// 서비스 실행여부 체크
	public static boolean isServiceRunningCheck(Context context, final String serviceClsName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for every running service rather than a capped list. The match is
		// on the fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClsName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// 패키지 동일한 이름으로 설치되어 있는지 여부 확인
	public static boolean isInstalledApplication(Context context, String packname) {
		PackageManager pm = context.getPackageManager();

		// GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled but whose data was
		// kept. The loop stops at the first exact package-name match.
		List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

		boolean exist = false;

		for (ApplicationInfo app : list) {
			if (app.packageName.equals(packname)) {
				exist = true;
				break;
			}
		}

		return exist;
	}

	// uninstall activity
	public static void startUninstallActivity(Context context, String packageName)
	{
		Uri packageUri = Uri.parse("package:"+packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		// NEW_TASK lets the uninstall screen start from a context that is not an Activity.
		uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(uninstallIntent);
	}

	// memory full check
	public static boolean checkMemoryFull(String totalSize)
	{
		// Both strings are parsed as longs, so totalSize must be a whole number of bytes. It
		// returns true when the needed size is equal to or larger than the free space, for example
		// 500 needed with 500 free.
		return Long.parseLong(totalSize) >= Long.parseLong(getAvailableMemorySize()) ? true : false;
	}

	public static Bitmap getBitmap(String url)
	{
		HttpURLConnection urlConnection = null;
		try {
			URL myFileUrl = new URL(url);
			urlConnection = (HttpURLConnection)myFileUrl.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.connect();
			// The return value is computed before the finally block runs, so the stream is fully
			// decoded before disconnect. A stream that cannot be decoded gives null, and any
			// exception is printed and also gives null.
			return BitmapFactory.decodeStream(urlConnection.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(urlConnection != null) urlConnection.disconnect();
		}
		return null;
	}

	/**
	 * Downloads a file from a URL
	 * @param fileURL HTTP URL of the file to be downloaded
	 * @param saveDir path of the directory to save the file
	 * @return path of the saved file, or an empty string if nothing was downloaded
	 * @throws IOException
	 */
	public static String downloadFile(String fileURL, String saveDir)
			throws IOException {
		String saveFilePath = "";
		URL url = new URL(fileURL);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		// getResponseCode makes the request itself. Anything other than 200 skips the write and
		// leaves the returned path as "".
		int responseCode = httpConn.getResponseCode();

		// always check HTTP response code first
		if (responseCode == HttpURLConnection.HTTP_OK) {
			String fileName = "";
			String disposition = httpConn.getHeaderField("Content-Disposition");
			String contentType = httpConn.getContentType();
			int contentLength = httpConn.getContentLength();

			// extracts file name from URL
			fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
					fileURL.length());

			System.out.println("Content-Type = " + contentType);
			System.out.println("Content-Disposition = " + disposition);
			System.out.println("Content-Length = " + contentLength);
			System.out.println("fileName = " + fileName);

			// opens input stream from the HTTP connection
			InputStream inputStream = httpConn.getInputStream();
			saveFilePath = saveDir + File.separator + fileName;

			// opens an output stream to save into file
			FileOutputStream outputStream = new FileOutputStream(saveFilePath);

			int bytesRead = -1;
			byte[] buffer = new byte[4096];
			// The body is copied in 4096-byte chunks until read returns -1 at end of stream.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

			outputStream.close();
			inputStream.close();

			MLog.d(TAG, "File downloaded");
		} else {
			MLog.d(TAG, "No file to download. Server replied HTTP code: " + responseCode);
		}
		httpConn.disconnect();

		return saveFilePath;
	}
}
