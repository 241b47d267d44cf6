/*
 * Stores one row per downloaded media file in a local SQLite table and offers insert, update,
 * delete and query helpers over it. The shared instance from getInstance opens the writable
 * database once through the inner helper. Every method then works on that one connection until
 * close releases it and clears the shared instance, so the next getInstance reopens it. Rows are
 * grouped by vv_idx for video-level listings and matched by vf_idx, media_id or vf_title for
 * single-file work. Methods that return a Cursor leave it open for the caller to close; the others
 * close their cursors before returning.
 */
package kr.ixvito.bigplayplus.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calveren.videoplugin.PLog;

import java.io.File;
import java.util.ArrayList;

public class MediaFileDB {
    private static final String TAG = "MediaFileDB";

    /**
     * Shared instance handed out by getInstance; close resets it to null.
     */
    private static MediaFileDB _instance = null;
    private SQLiteDatabase mDB = null;

    private static final String TABLE_NAME = "MEDIA_FILE";

    public MediaFileDB(Context context){
        mDB = new MediaFileDBHelper(context).getWritableDatabase();
    }

    private class MediaFileDBHelper extends SQLiteOpenHelper {

        public MediaFileDBHelper(Context context) {
			// Version 2 matches the onCreate schema, which already has vv_thumb; databases still
			// at version 1 go through onUpgrade instead.
			super(context, "media_file.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
			// Every column is TEXT, including vf_size and duration, so numeric work such as
			// SUM(vf_size) relies on SQLite converting the text when it adds.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ( " +
			"	_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"	vv_idx        TEXT, " +
			"	vv_title      TEXT, " +
			"	vm_idx        TEXT, " +
			"	vf_idx        TEXT, " +
			"	vf_url        TEXT, " +
			"	vf_thumb      TEXT, " +
			"	vf_size       TEXT, " +
			"	cate_name     TEXT, " +
			"	cate_code     TEXT, " +
			"	vf_title      TEXT, " +
			"	file_path     TEXT, " +
			"	duration      TEXT, " +
			"	media_id      TEXT, " +
			"	isDRM         TEXT, " +
			"	vv_thumb      TEXT " +
			");");
		}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			PLog.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion); 
	        // Only an upgrade starting at version 1 changes anything, by adding the vv_thumb
	        // column that version 2 expects; other old versions are just logged.
	        if (oldVersion == 1) {
				// Upgrade from version 1 to version 2
				try {
					// If an IllegalStateException is thrown, setTransactionSuccessful is skipped,
					// so endTransaction in the finally block rolls the ALTER back.
					db.beginTransaction();
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN vv_thumb TEXT");
					db.setTransactionSuccessful();
				} catch (IllegalStateException e) {
					PLog.e(TAG, e.toString());
				} finally {
					db.endTransaction();
				}
	        }
        }
    }

    /**
     * Creates the shared instance on the first call; later calls return it and ignore their
     * context argument.
     */
    public static MediaFileDB getInstance(Context context) {
        if (_instance == null){
            _instance = new MediaFileDB(context);
        }
        return _instance;
    }

    /**
     * Adds one row, with each argument going to the column of the same name. Nothing checks for an
     * existing row with the same vf_idx, so inserting a file twice gives two rows.
     */
    public void insert(String vv_idx, String vv_title, String vm_idx, String vf_idx,
					   String vf_url, String vf_thumb, String vf_size, String cate_name,
					   String cate_code, String vf_title, String file_path, String duration,
					   String media_id, String isDRM, String vv_thumb){

        ContentValues values = new ContentValues();
        values.put("vv_idx",vv_idx);
        values.put("vv_title",vv_title);
        values.put("vm_idx",vm_idx);
        values.put("vf_idx",vf_idx);
        values.put("vf_url",vf_url);
        values.put("vf_thumb",vf_thumb);
        values.put("vf_size",vf_size);
        values.put("cate_name",cate_name);
        values.put("cate_code",cate_code);
        values.put("vf_title",vf_title);
        values.put("file_path",file_path);
        values.put("duration",duration);
        values.put("media_id",media_id);
        values.put("isDRM",isDRM);
        values.put("vv_thumb",vv_thumb);

        mDB.insert(TABLE_NAME, null, values);
    }

    /**
     * Removes every row whose vf_idx matches, including duplicates of the same file.
     */
    public void delete(String vf_idx){
        String selection = "vf_idx = ?";
        String[] selectionArgs = {vf_idx};
        mDB.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Removes all file rows of one video at once.
     */
    public void delete_vv_idx(String vv_idx){
        String selection = "vv_idx = ?";
        String[] selectionArgs = {vv_idx};
        mDB.delete(TABLE_NAME, selection, selectionArgs);
    }

    public void deleteAll(){
        mDB.delete(TABLE_NAME, null, null);
    }

    /**
     * Rewrites file_path on every row whose vf_idx matches; if no row matches, the table is left
     * unchanged.
     */
    public void update_file_path(String file_path, String vf_idx){
        ContentValues values = new ContentValues();
        values.put("file_path",file_path);

        String selection = "vf_idx = ?";
        String[] selectionArgs = {vf_idx};

        mDB.update(TABLE_NAME, values, selection, selectionArgs);
    }

    public ArrayList<String> select_vf_title(){
        ArrayList<String> name_list = new ArrayList<>();

        String sql = "SELECT vf_title FROM " + TABLE_NAME;
        Cursor mCursor = mDB.rawQuery(sql, null);

        while(mCursor.moveToNext()){
            name_list.add(mCursor.getString(0));
        }
        mCursor.close();

        return name_list;
    }

    /**
     * Returns one row per vv_idx, newest first, where vv_size sums the file sizes and vf_cnt
     * counts the files in that group; the other columns come from one row of the group. The caller
     * closes the cursor.
     */
    public Cursor select_all_groupby(){
        String  sql = "SELECT *,SUM(vf_size) AS vv_size, COUNT(vv_idx) AS vf_cnt FROM " + TABLE_NAME + " GROUP BY vv_idx ORDER BY _id DESC";
        Cursor mCursor = mDB.rawQuery(sql, null);

        return mCursor;
    }

    public Cursor select_file_list(String vv_idx){
        String  sql = "SELECT * FROM " + TABLE_NAME + " WHERE vv_idx = ? ORDER BY _id DESC";
        Cursor mCursor = mDB.rawQuery(sql, new String[]{String.valueOf(vv_idx)});

        return mCursor;
    }

    /**
     * Counts either matching file rows or distinct videos. A cate_code that is null, empty or 0000
     * turns off the category filter, and vv_idx 0 means all videos, grouped so each counts once.
     * With three rows for video 5, two rows for video 7 and no category, (null, 0) gives 2 and
     * (null, 5) gives 3.
     */
    public int get_list_cnt(String cate_code, int vv_idx){
        Cursor mCursor;
        String sql;
        String[] args;
        if(cate_code != null && !cate_code.equals("") && !cate_code.equals("0000") ){
            args = new String[]{cate_code};
            if(vv_idx != 0) sql = "SELECT vv_idx FROM " + TABLE_NAME + " WHERE cate_code=? AND vv_idx='"+vv_idx+"'";
            else sql = "SELECT vv_idx FROM " + TABLE_NAME + " WHERE cate_code=? GROUP BY vv_idx";
        }else{
            args = null;
            if(vv_idx != 0) sql = "SELECT vv_idx FROM " + TABLE_NAME + " WHERE vv_idx = '" + vv_idx + "'";
            else sql = "SELECT vv_idx FROM " + TABLE_NAME + " GROUP BY vv_idx" ;
        }
        mCursor = mDB.rawQuery(sql, args);
        int result = 0;
        while (mCursor.moveToNext()) {
            result++;
        }
        mCursor.close();

        return result;
    }

    /**
     * Returns the vv_idx of every row, so a video with several files appears once per file.
     */
    public ArrayList<String> select_vv_idx_list(){
        Cursor mCursor;
        String sql = "SELECT vv_idx FROM " + TABLE_NAME;
        mCursor = mDB.rawQuery(sql, null);
        ArrayList<String> arrayList = new ArrayList<>();

        while (mCursor.moveToNext()) {
            arrayList.add(mCursor.getString(0));
        }
        mCursor.close();

        return arrayList;
    }

    public void delete_vf_title(String vf_title){
        String selection = "vf_title = ?";
        String[] selectionArgs = {vf_title};
        mDB.delete(TABLE_NAME, selection, selectionArgs);
    }
    /**
     * media_id is stored as TEXT, so the long is turned into its decimal string for the match.
     */
    public void delete_media_id(long media_id){
        String selection = "media_id = ?";
        String[] selectionArgs = {String.valueOf(media_id)};
        mDB.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Counts every file row, not distinct videos.
     */
    public int GetDownloadTotalCount() {
        String sql = "SELECT * FROM " + TABLE_NAME;
        Cursor mCursor = mDB.rawQuery(sql, null);
        int count = mCursor.getCount();

        mCursor.close();
        Log.d("CHISQL", "GetDownloadTotalCount:"+count);
        return count;
    }

    /**
     * Uses the same filter rules as get_list_cnt but returns the rows themselves, newest first,
     * adding vf_cnt in the grouped case. page is a row offset, not a page number: SQLite reads
     * LIMIT a,b as skip a rows and take b, so page 20 and cnt 10 return rows 21 to 30. The caller
     * closes the cursor.
     */
    public Cursor selectByCondition(int page, int cnt, String cate_code, int vv_idx)
    {
        String sql;
        String[] args;
        if(cate_code != null && !cate_code.equals("") && !cate_code.equals("0000") ){
            args = new String[]{cate_code};
            if(vv_idx != 0)
                sql = "SELECT * FROM " + TABLE_NAME + " WHERE cate_code=? AND vv_idx='"+vv_idx+"'";
            else sql = "SELECT *,COUNT(vv_idx) AS vf_cnt FROM " + TABLE_NAME + " WHERE cate_code=? GROUP BY vv_idx";
        }else{
            args = new String[]{};
            if(vv_idx != 0)
                sql = "SELECT * FROM " + TABLE_NAME + " WHERE vv_idx='"+vv_idx+"'";
            else sql = "SELECT *,COUNT(vv_idx) AS vf_cnt FROM " + TABLE_NAME + " GROUP BY vv_idx" ;
        }


        sql += " ORDER BY _id DESC LIMIT "+page+","+cnt;
        Log.d("CHISQL", "selectByCondition:"+sql);
        Cursor mCursor = mDB.rawQuery(sql, args);
        return mCursor;
    }

    /**
     * Collects media_id for one video, narrowed to one file when vf_idx is nonzero. The array is
     * sized from getCount and each value goes to its cursor position, so an empty result gives a
     * zero-length array.
     */
    public String[] select_media_id(int vf_idx, int vv_idx){
        String sql = "SELECT media_id FROM " + TABLE_NAME;
        sql += " WHERE vv_idx='"+vv_idx+"'";
        if(vf_idx != 0) sql += " AND vf_idx='"+vf_idx+"'";
        Cursor mCursor = mDB.rawQuery(sql, null);
        String[] id_list = new String[mCursor.getCount()];

        while(mCursor.moveToNext()){
            id_list[mCursor.getPosition()] = mCursor.getString(0);
        }
        mCursor.close();

        return id_list;
    }

    public ArrayList<String> select_vf_idx_list(String key){
        String sql = "SELECT vf_idx FROM " + TABLE_NAME + " WHERE vv_idx=?";
        Cursor mCursor = mDB.rawQuery(sql, new String[]{String.valueOf(key)});
        ArrayList<String> name_list = new ArrayList<>();

        while(mCursor.moveToNext()){
            name_list.add(mCursor.getString(0));
        }
        mCursor.close();

        return name_list;
    }

    /**
     * Deletes the files on disk before the rows, because the paths are read from those rows;
     * deleting the rows first would leave nothing to look up. vf_idx 0 removes every file of the
     * video, otherwise only that one file is removed.
     */
    public void DeleteDownloadContent(int vv_idx, int vf_idx){
        Log.d("CHISQL", "DeleteDownloadContent");
        String sql = "SELECT file_path FROM " + TABLE_NAME;
        sql += " WHERE vv_idx='"+vv_idx+"'";
        if(vf_idx != 0) sql += " AND vf_idx='"+vf_idx+"'";
        Cursor mCursor = mDB.rawQuery(sql, null);

        while(mCursor.moveToNext()){
            String file_path = mCursor.getString(0);
            File delFile = new File(file_path);
            delFile.delete();
        }
        mCursor.close();

        String selection;
        String[] selectionArgs;
        if(vf_idx != 0) {
            selection = "vv_idx = ? AND vf_idx = ?";
            selectionArgs = new String[]{String.valueOf(vv_idx), String.valueOf(vf_idx)};
        }
        else {
            selection = "vv_idx = ?";
            selectionArgs = new String[]{String.valueOf(vv_idx)};
        }
        mDB.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Returns file_path and media_id for each file of a video; the caller closes the cursor.
     */
    public Cursor Select_FilePath_ID(String vv_idx) {
        String sql = "SELECT file_path,media_id FROM " + TABLE_NAME + " WHERE vv_idx=?";
        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(vv_idx)});
        return cursor;
    }

    /**
     * Closes the connection only if it is still open, then drops the shared instance so a later
     * getInstance builds a new one.
     */
    public void close(){
		if( mDB != null && mDB.isOpen() )
		{
			mDB.close();
        	mDB = null; 
		}
        if(_instance != null)
        	_instance = null;
    }
}
