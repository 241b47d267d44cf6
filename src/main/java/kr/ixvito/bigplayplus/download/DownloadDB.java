/*
 * A single shared helper over one SQLite table, DOWNLOAD, with one row per downloaded file. Every
 * column except _id is TEXT, so sizes and states are stored as strings. Updates and deletes find
 * rows by vf_idx, while the queries by vv_idx group the files of one video. getInstance opens the
 * writable database once and every method goes through mDB. After close, getInstance must be
 * called again before any further access. The state queries compare dl_state against the literals
 * dl_idle, dl_progress and dl_pause.
 */
package kr.ixvito.bigplayplus.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calveren.videoplugin.PLog;

import java.util.ArrayList;

public class DownloadDB
{
	private static final String TAG = "DownloadDB";
	/**
	 * Created lazily by getInstance and reset to null by close, so the next getInstance opens the
	 * database again.
	 */
	private static DownloadDB _instance = null;
	private SQLiteDatabase mDB = null;

	private DownloadDB(Context context) 
	{
		DownloadDBHelper helper = new DownloadDBHelper(context);
		// getWritableDatabase runs the helper's onCreate or onUpgrade, when needed, before the
		// first query.
		mDB = helper.getWritableDatabase();
	}

	/**
	 * The context is used only on the first call; later calls ignore it and return the same object
	 * until close.
	 */
	public static DownloadDB getInstance(Context context) {
		if(_instance == null) {
			_instance = new DownloadDB(context);
		}
		return _instance;
	}

	// Table Insert
	public void insert(String vv_idx, String vv_title, String vm_idx, String vf_idx,
			String vf_url, String vf_thumb, String vf_size, String cate_name, 
			String cate_code, String vf_title, String file_path, String dl_state,
			String dl_file_size, String vv_thumb) 
	{	
		ContentValues values = new ContentValues();

		values.put("vv_idx", vv_idx);
		values.put("vv_title", vv_title);
		values.put("vm_idx", vm_idx);
		values.put("vf_idx", vf_idx);
		values.put("vf_url", vf_url);
		values.put("vf_thumb", vf_thumb);
		values.put("vf_size", vf_size);
		values.put("cate_name", cate_name);
		values.put("cate_code", cate_code);
		values.put("vf_title", vf_title);
		values.put("file_path", file_path);
		values.put("dl_state", dl_state);
		values.put("dl_file_size", dl_file_size);
		values.put("vv_thumb", vv_thumb);
		// No check for an existing vf_idx is made, so inserting the same vf_idx twice creates two
		// rows, and later updates or deletes by that vf_idx affect both.
		mDB.insert("DOWNLOAD", null, values);
	}

	// Table delete
	public void delete(String vf_idx) 
	{
		String[] args = { vf_idx };
		// Removes every row whose vf_idx matches; if none matches, nothing changes.
		mDB.delete("DOWNLOAD", "vf_idx = ?", args);
	}

	// 다운로드 상태 업데이트
	public void update_dl_state(String dl_state, String vf_idx)
	{
		ContentValues values = new ContentValues();
		values.put("dl_state", dl_state);
		String[] args = { vf_idx };
		// Each update method changes a single column in every row with this vf_idx; if none
		// matches, nothing changes.
		mDB.update("DOWNLOAD", values, "vf_idx = ?", args);
	}

	// 파일 경로 업데이트
	public void update_file_path(String file_path, String vf_idx)
	{
		ContentValues values = new ContentValues();
		values.put("file_path", file_path);
		String[] args = { vf_idx };
		mDB.update("DOWNLOAD", values, "vf_idx = ?", args);
	}

	// 파일 사이즈 업데이트
	public void update_dl_file_size(String dl_file_size, String vf_idx)
	{
		ContentValues values = new ContentValues();
		values.put("dl_file_size", dl_file_size);
		String[] args = { vf_idx };
		mDB.update("DOWNLOAD", values, "vf_idx = ?", args);
	}

	// select 테이블의 모든 정보
	public Cursor select()
	{
		// The caller owns this cursor and must close it.
		Cursor RS = mDB.rawQuery("SELECT * FROM DOWNLOAD", null);
		return RS;
	}

	// 동영상 다운로드 상태 체크
	public int get_download_state(String vv_idx)
	{
		// Returns 1 if at least one file of the video is running or paused, else 0; rows in
		// dl_idle are not counted.
		String query = "SELECT vv_idx FROM DOWNLOAD WHERE (vv_idx=?) AND" +
				" (dl_state='dl_progress' OR dl_state='dl_pause');";
		Cursor RS = mDB.rawQuery(query, new String[] { String.valueOf(vv_idx) });

		int count = 0;
		while( RS.moveToNext() )
			count++;

		int ret = 0;
		if( count > 0 )
			ret = 1;

		RS.close();
		return ret;
	}

	// vf_idx 다운로드 중인지 확인
	public boolean get_progress_state(String vf_idx)
	{
		boolean ret = false;
		String query = "SELECT vf_idx FROM DOWNLOAD WHERE (vf_idx=?) AND" +
				" (dl_state='dl_progress');";
		Cursor RS = mDB.rawQuery(query, new String[] { String.valueOf(vf_idx) });
		// Any matching row sets the result to true; no row leaves it false.
		while( RS.moveToNext() )
			ret = true;

		RS.close();
		return ret;
	}

	// 동영상 아이디가 같은 파일 아이디 리스트 가져오기
	public ArrayList<String> select_vf_idx_list(String vv_idx)
	{
		String query = "SELECT vf_idx FROM DOWNLOAD WHERE (vv_idx=?);";
		Cursor RS = mDB.rawQuery(query, new String[] { String.valueOf(vv_idx) });
		ArrayList<String> arrayList = new ArrayList<String>();
		while( RS.moveToNext() )
		{
			String vf_idx = RS.getString(0);
			arrayList.add(vf_idx);
		}
		RS.close();
		return arrayList;
	}

	// 다운로드 중인 테이블 갯수 알아오기
	public int get_downloading_count()
	{
		// Counts files that are running or waiting (dl_idle); paused rows are excluded.
		Cursor RS = mDB.rawQuery("SELECT vv_idx FROM DOWNLOAD" +
				" WHERE dl_state='dl_progress' OR dl_state='dl_idle';", null);
		int count = 0;
		while( RS.moveToNext() )
			count++;
		RS.close();
		return count;
	}
	
	/**
	 * An inner (non-static) class, so creating one needs a DownloadDB instance; every field
	 * defaults to "" so unread columns read as empty.
	 */
	public class SubDlData {
		public String vv_idx = "";
		public String vv_title = "";
		public String vm_idx = "";
		public String vf_idx = "";
		public String vf_url = "";
		public String vf_thumb = "";
		public String vf_size = "";
		public String cate_name = "";
		public String cate_code = "";
		public String vf_title = "";
		public String file_path = "";
		public String dl_state = "";
		public String dl_file_size = "";
		public String vv_thumb = "";
	}

	// 테이블에서 현재 다운로딩 중인 다운로드 데이터 가져오기 (여러 개면 마지막 행)
	public SubDlData downloading_data_first()
	{
		Cursor RS = mDB.rawQuery("SELECT vf_size, vf_title, dl_file_size FROM DOWNLOAD" +
				" WHERE dl_state='dl_progress';", null);

		// With no dl_progress row this comes back with all fields empty; only vf_size, vf_title
		// and dl_file_size are ever filled.
		SubDlData subDlData = new SubDlData();

		while( RS.moveToNext() )
		{
			String vf_size = RS.getString(0);
			String vf_title = RS.getString(1);
			String dl_file_size = RS.getString(2);

			subDlData.vf_size = vf_size;
			subDlData.vf_title = vf_title;
			subDlData.dl_file_size = dl_file_size;
		}
		RS.close();

		return subDlData;
	}

	// 다운로드 테이블에 모든 vv_idx 리스트
	public ArrayList<String> select_vv_idx_list()
	{
		// One entry per row, so a vv_idx with several files appears several times.
		Cursor RS = mDB.rawQuery("SELECT vv_idx FROM DOWNLOAD", null);
		ArrayList<String> arrayList = new ArrayList<String>();
		while( RS.moveToNext() )
		{
			String vv_idx = RS.getString(0);
			arrayList.add(vv_idx);
		}
		RS.close();
		return arrayList;
	}

	private class DownloadDBHelper extends SQLiteOpenHelper 
	{
		public DownloadDBHelper(Context context) {
			// Schema version 2; a database still at version 1 goes through onUpgrade instead of
			// onCreate.
			super(context, "download.db", null, 2);
		}

		//버전이 변경될 경우 처리
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	    {
			PLog.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion);
			// Only an upgrade from version 1 is handled. endTransaction in finally rolls the ALTER
			// back unless setTransactionSuccessful was reached.
			if( oldVersion == 1 ) {
				try {
					db.beginTransaction();
					String sql = "ALTER TABLE DOWNLOAD ADD COLUMN vv_thumb TEXT";	// 업그레이드할 query 문 작성
					db.execSQL(sql);
					db.setTransactionSuccessful();
				} catch(IllegalStateException e) {
					PLog.e(TAG, e.toString());
				} finally {
					db.endTransaction();
				}				
			}
	    }

		//최초 설치될 경우 처리
		@Override
		public void onCreate(SQLiteDatabase db)
		{			
			db.execSQL("CREATE TABLE DOWNLOAD ( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" vv_idx       TEXT," +
					"vv_title     TEXT," +
					"vm_idx       TEXT," +
					"vf_idx       TEXT," +
					"vf_url       TEXT," +
					"vf_thumb     TEXT," +
					"vf_size      TEXT," +
					"cate_name    TEXT," +
					"cate_code    TEXT," +
					"vf_title     TEXT," +
					"file_path    TEXT," +
					"dl_state     TEXT," +
					"dl_file_size TEXT," +
					"vv_thumb     TEXT" +
					");" );
		}
	}

	/**
	 * Nulls both mDB and _instance. A reference obtained before close must not be used afterwards,
	 * because its mDB is null.
	 */
	public void close() {
		if( mDB != null && mDB.isOpen() )
		{
			mDB.close();
			mDB = null;
		}
		if(_instance != null) {
			_instance = null;
		}
	}
}
