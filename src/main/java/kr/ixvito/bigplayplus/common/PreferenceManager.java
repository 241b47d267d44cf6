package kr.ixvito.bigplayplus.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide wrapper over one SharedPreferences file; every setter commits at once.
 */
public class PreferenceManager {
	private SharedPreferences _pref;
	private SharedPreferences.Editor _editor;
	private static PreferenceManager _instance;

	/**
	 * One editor is reused for all writes, so each commit also flushes anything earlier put but
	 * not committed.
	 */
	private PreferenceManager(Context context, String fileName) {
			_pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			_editor = _pref.edit();
	}

	/**
	 * 프리퍼런스 파일명이 같아도 하나의 인스턴스 사용
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static PreferenceManager getInstance(Context context, String fileName) {

		// Not synchronized; two threads calling this first at once may each build an instance.
		if (_instance == null) {
			// fileName is only used on the first call; later calls with another name still get the
			// first file.
			_instance = new PreferenceManager(context, fileName);
		}
		
		return _instance;

	}

	/**
	 * boolean type의 preference 값을 저장한다.
	 * @param key
	 * @param value
	 */
	public void setBoolean(String key, boolean value) {
		_editor.putBoolean(key, value);
		// commit writes synchronously on the calling thread and its success result is dropped.
		_editor.commit();
	}

	/**
	 * boolean type의 preference 값을 읽어온다.(key가 없는 경우의 기본값은 false)
	 * @param key
	 * @return
	 */
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * boolean type의 preference 값을 읽어오면서 key가 없는 경우는 기본값을 정할 수 있다.
	 * @param key
	 * @param defValue
	 * @return
	 */
	public boolean getBoolean(String key, boolean defValue) {
		return _pref.getBoolean(key, defValue);
	}

	/**
	 * float type의 preference 값을 저장한다.
	 * @param context
	 * @param key
	 * @param value
	 */
	public void setFloat(Context context, String key, float value) {
		_editor.putFloat(key, value);
		_editor.commit();
	}

	/**
	 * float type의 preference 값을 읽어온다.(key가 없는 경우의 기본값은 0.0f)
	 * @param key
	 * @return
	 */
	public float getFloat(String key) {
		return getFloat(key, 0.0f);
	}

	/**
	 * float type의 preference 값을 읽어오면서 key가 없는 경우는 기본값을 정할 수 있다.
	 * @param key
	 * @param defValue
	 * @return
	 */
	public float getFloat(String key, float defValue) {
		return _pref.getFloat(key, defValue);
	}

	/**
	 * int type의 preference 값을 저장한다.
	 * @param key
	 * @param value
	 */
	public void setInt(String key, int value) {
		_editor.putInt(key, value);
		_editor.commit();
	}

	/**
	 * int type의 preference 값을 읽어온다.(key가 없는 경우의 기본값은 0)
	 * @param key
	 * @return
	 */
	public int getInt(String key) {
		return getInt(key, 0);
	}

	/**
	 * int type의 preference 값을 읽어오면서 key가 없는 경우는 기본값을 정할 수 있다.
	 * @param key
	 * @param defValue
	 * @return
	 */
	public int getInt(String key, int defValue) {
		return _pref.getInt(key, defValue);
	}

	/**
	 * long type의 preference 값을 저장한다.
	 * @param key
	 * @param value
	 */
	public void setLong(String key, long value) {
		_editor.putLong(key, value);
		_editor.commit();
	}

	/**
	 * long type의 preference 값을 읽어온다.(key가 없는 경우의 기본값은 0)
	 * @param key
	 * @return
	 */
	public long getLong(String key) {
		return getLong(key, 0);
	}

	/**
	 * long type의 preference 값을 읽어오면서 key가 없는 경우는 기본값을 정할 수 있다.
	 * @param key
	 * @param defValue
	 * @return
	 */
	public long getLong(String key, int defValue) {
		// defValue is an int, widened to long, so a default outside int range cannot be passed.
		return _pref.getLong(key, defValue);
	}

	/**
	 * String type의 preference 값을 저장한다.
	 * @param key
	 * @param value
	 */
	public void setString(String key, String value) {
		_editor.putString(key, value);
		_editor.commit();
	}

	/**
	 * String type의 preference 값을 읽어온다.(key가 없는 경우의 기본값은 "")
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		// A missing key yields "" rather than null.
		return getString(key, "");
	}

	/**
	 * String type의 preference 값을 읽어오면서 key가 없는 경우는 기본값을 정할 수 있다.
	 * @param key
	 * @param defValue
	 * @return
	 */
	public String getString(String key, String defValue) {
		return _pref.getString(key, defValue);
	}

	/**
	 * 모든 preference 값을 한번에 지운다.
	 */
	public void allClear() {
			// Removes every key in this file, not only the ones set through this class.
			_editor.clear();
			_editor.commit();
	}
}
