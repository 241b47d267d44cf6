/*
 * Holds one file download's metadata and its runtime progress state, and moves between components
 * as a Parcelable. startDownload runs a worker thread that marks the entry dl_progress in the
 * DownloadDB and broadcasts it. The thread then fetches the thumbnail, and then the file into a
 * .dl_big_play file under external storage /BigPlay. The download resumes with an HTTP Range
 * request from the bytes already on disk and reports progress to DownloadActivity's handler and to
 * the Unity activity. stopThread, any exception or a short stream leave the entry as dl_pause in
 * the database. A full download goes to downloadEnd, which renames the file, asks the service to
 * start the next one and hands the metadata to the service's media insert.
 */
package kr.ixvito.bigplayplus.download;

import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.zenbevio.UnityActivity;

import kr.ixvito.bigplayplus.activity.DownloadActivity;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.common.Util;

public class DownloadData implements Parcelable {
	public String vv_idx = "";
	public String vv_title = "";
	public String vm_idx = "";
	public String vf_idx = "";
	public String vf_url = "";
	public String vv_thumb = "";
	public String vf_thumb = "";
	public String vf_size = "";
	public String cate_name = "";
	public String cate_code = "";
	public String vf_title = "";
	public String file_path = "";
	/**
	 * Only these three values are ever written, and the state checks compare against
	 * them exactly.
	 */
	public String dl_state = "dl_idle";	// dl_idle, dl_progress, dl_pause
	public String dl_file_size = "";
	
	/**
	 * These runtime fields are not written to the parcel, so a copy made from a parcel starts with
	 * their defaults.
	 */
	public String string_size = "";
	public String dl_size = "";
	public int progress = 0;
	/**
	 * True while the download loop may continue; stopThread clears it and the loop checks it after
	 * each chunk.
	 */
	public boolean mThreadStart = false;
	/**
	 * Only when true are progress and pause messages sent to DownloadActivity's handler.
	 */
	public boolean mProgressUpdate = false;
	public boolean mEnable = false;
	
	private DownloadService mDlService = null;
	
	private final String TAG = "DownloadData";
	
	public DownloadData() {}
	
	/**
	 * Must read fields in exactly the order writeToParcel writes them, with vv_thumb between
	 * vf_url and vf_thumb. Moving one field on either side shifts every later field.
	 */
	private void readFromParcel(Parcel parcel) {
		vv_idx = parcel.readString();
		vv_title = parcel.readString();
		vm_idx = parcel.readString();
		vf_idx = parcel.readString();
		vf_url = parcel.readString();
		vv_thumb = parcel.readString();
		vf_thumb = parcel.readString();
		vf_size = parcel.readString();
		cate_name = parcel.readString();
		cate_code = parcel.readString();
		vf_title = parcel.readString();
		file_path = parcel.readString();
		dl_state = parcel.readString();
		MLog.d(TAG, "vv_thumb : " + vv_thumb);
		dl_file_size = parcel.readString();
	}
	
	public DownloadData(Parcel parcel) {
		super();
		readFromParcel(parcel);
	}
	
	@Override
	public int describeContents() {
        return 0;
    }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(vv_idx);
		MLog.d(TAG, "vv_idx : " + vv_idx);
		dest.writeString(vv_title);
		dest.writeString(vm_idx);
		dest.writeString(vf_idx);
		dest.writeString(vf_url);
		dest.writeString(vv_thumb);
		dest.writeString(vf_thumb);
		dest.writeString(vf_size);
		dest.writeString(cate_name);
		dest.writeString(cate_code);
		dest.writeString(vf_title);
		dest.writeString(file_path);
		dest.writeString(dl_state);
		MLog.d(TAG, "dl_state : " + dl_state);
		dest.writeString(dl_file_size);
	}
		
	/**
	 * Android looks up this static field by the name CREATOR to rebuild instances from a parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public DownloadData createFromParcel(Parcel parcel) {
			return new DownloadData(parcel);
		}

		public DownloadData[] newArray(int size) {
			return new DownloadData[size];
		}
	};
	
	/**
	 * The service is stored before the thread starts, because threadStop, the DB updates and the
	 * broadcasts all go through it. start_activity only adds a second broadcast asking for the
	 * download screen.
	 */
	public void startDownload(DownloadService service, final boolean start_activity) 
	{
		mDlService = service;
		new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				if( threadStop() )
					return;
				
				// Setting dl_progress here makes later threadStop checks on the service's list see
				// this entry as running, if the entry is in that list.
				dl_state = "dl_progress";
				mDlService.getDlDB().update_dl_state(dl_state, vf_idx);				
				Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadActivity");
				intent.putExtra("dl_state_update", true);
				intent.putExtra("dl_state", "dl_progress");
				intent.putExtra("vf_idx", vf_idx);
				mDlService.sendBroadcast(intent);
				
				if( start_activity )	// 다운로드 액티비티 시작 요청 전달
				{
					Intent dlActStartIntent = new Intent("kr.ixvito.bigplayplus.WebIntroActivity");
					dlActStartIntent.putExtra("dl_act_start", true);
					mDlService.sendBroadcast(dlActStartIntent);
				}
				
				// Must be true before fileDownload's loop, which ends once it is false.
				mThreadStart = true;
				imageDownload();
				fileDownload();
			}
		}).start();		
	}
	
	/**
	 * Returns true if any entry in the service's list is already dl_progress, so this thread ends
	 * without starting. A null list lets the download go ahead.
	 */
	private boolean threadStop() 
	{
		ArrayList<DownloadData> dlDataList = mDlService.getDlDataList();
		if( dlDataList == null )
			return false;
		
		int size = dlDataList.size();
		for(int i = 0; i < size; i++)
		{
			DownloadData dlData = dlDataList.get(i);
			
			if( "dl_progress".equals(dlData.dl_state) )
			{
				return true;
			}
		}
		
		return false;		
	}

	public void stopThread() 
	{
		mThreadStart = false;
	}
	
	private void imageDownload() 
	{
		String externalFilesDirPath = mDlService.getApplicationContext().getExternalFilesDir(null) + "/Images";
		
		// A resumed download already holds the thumbnail: vv_thumb is then the local file (a row
		// kept from database version 1 has none).
		if( vv_thumb != null && new File(vv_thumb).isFile() )
			return;
		
		File file = new File(externalFilesDirPath);
		if( !file.exists() ) {
			file.mkdirs();
		}
		
		try {
			// On entry vv_thumb holds the remote address, and it is replaced by whatever
			// Util.downloadFile returns. On IOException it becomes "" and the file download still
			// goes ahead.
			vv_thumb = Util.downloadFile(vv_thumb, externalFilesDirPath);
		} catch (IOException e) {
			e.printStackTrace();
			vv_thumb = "";
		}		
	}
	
	private void fileDownload()
	{		
		try
		{			
			// vf_size must parse as a whole number; an empty or non-numeric value throws here and,
			// like any other failure, leaves the download as dl_pause.
			long vf_size_long = Long.parseLong(vf_size);
			
			String externalStoragePath = Environment.getExternalStorageDirectory() + "/BigPlay";
			
			File file = new File(externalStoragePath);
			if( !file.exists() ) {
				file.mkdirs();
			}
			
			// A path that is null or not under the storage folder is rebuilt from vf_title and
			// saved, so a resume finds the same partial file. For example, vf_title "a.mp4.zip"
			// gives ".../BigPlay/a.mp4.zip.dl_big_play".
			if( file_path == null || !file_path.contains(externalStoragePath) )
			{
				file_path = externalStoragePath + "/" + vf_title + ".dl_big_play";
				mDlService.getDlDB().update_file_path(file_path, vf_idx);
			}
			MLog.d(TAG, "file_path : " + file_path);
			
			// The stored path, the temporary name and the final renamed name are each resolved
			// canonically. For example, a vf_title of "../x" resolves outside BigPlay, throws, and
			// leaves the entry as dl_pause before any file is created.
			if( !isInsideDir(file, new File(file_path))
					|| !isInsideDir(file, new File(externalStoragePath + "/", vf_title + ".dl_big_play"))
					|| !isInsideDir(file, new File(externalStoragePath + "/", vf_title.replace(".mp4.zip", ".mp4"))) )
			{
				throw new IOException("Invalid file name : " + vf_title);
			}
			
			File dlFile = new File(file_path);
			if( !dlFile.exists() ) {
				dlFile.createNewFile();
			}
			
			RandomAccessFile randf = new RandomAccessFile(dlFile.getAbsolutePath(), "rw");
			// The bytes already on disk; this is both the resume offset and the starting point for
			// the size comparisons.
			long temp_size = randf.length();
			
			URL url = new URL(vf_url);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// The Range header resumes from the bytes already on disk. For example, a 300-byte
			// partial file requests "bytes=300-" and appends at offset 300. A file already at full
			// size asks for no range, since a range past the end is refused (416).
			if( temp_size < vf_size_long )
				connection.setRequestProperty ("Range", "bytes=" + String.valueOf(temp_size) + "-");
			// A connect or read taking over 60 seconds throws and is handled by the catch as a
			// pause.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);			
			connection.connect();
						
			byte[] buffer = new byte[1024 * 1024];			
			int bytesRead = 0;
			
			InputStream inputStream = connection.getInputStream();
			randf.seek(temp_size);
			
			int old_set_progress = 0;
			
			// A file already at full size skips the loop and goes straight to the size check and
			// downloadEnd.
			if( temp_size < vf_size_long )
			{			
				while( (bytesRead = inputStream.read(buffer)) != -1 )
				{			
					randf.write(buffer, 0, bytesRead);				
			
					// Uses the file length after the write, so the count includes bytes kept from
					// earlier runs.
					long temp_dl_size = randf.length();
					dl_file_size = Long.toString(temp_dl_size);
					
					if( mProgressUpdate )
					{		
						if( DownloadActivity.downloadActHandler != null )
						{				
							// For example, 250 of 1000 bytes gives 25. A message is sent only when
							// this whole percent rises, so a resumed run's first chunk reports the
							// current percent at once.
							float temp_percent = (float)temp_dl_size / vf_size_long * 100.0f;				
							int set_progress_value = (int)temp_percent;
							
							if( old_set_progress < set_progress_value )
							{
								ProgressObj progressObj = new ProgressObj();
								progressObj.vf_idx = vf_idx;
								progressObj.set_progress = set_progress_value;
								progressObj.temp_dl_size = temp_dl_size;
								progressObj.pauseState = false;
								// The handler receives what, arg1 and arg2 as 0, with the
								// ProgressObj as obj.
								Message msg = Message.obtain(DownloadActivity.downloadActHandler, 0, 0, 0, progressObj);
								DownloadActivity.downloadActHandler.sendMessage(msg);
								old_set_progress = set_progress_value;
							}
						}	
					}					
					
					// Runs for every chunk written, not only when the percent changes.
					if( UnityPlayer.currentActivity != null )
					{
						UnityActivity unityActivity = (UnityActivity)UnityPlayer.currentActivity;
						unityActivity.set_vf_idx(vf_idx);
						unityActivity.set_dl_file_size(dl_file_size);
					}					
					
					// Clearing mThreadStart through stopThread ends the loop after the current
					// chunk. The pause state and the byte count are saved so the Range request can
					// resume. If the state is already dl_pause, the loop just ends: the file and the
					// stream are closed and nothing more is saved.
					if( !mThreadStart ) 
					{
						if( dl_state.equals("dl_pause") )
							break;
						
						dl_state = "dl_pause";
						mDlService.getDlDB().update_dl_state(dl_state, vf_idx);
						mDlService.getDlDB().update_dl_file_size(dl_file_size, vf_idx);
						break;
					}
				}
			}			
			
			randf.close();
			inputStream.close();
			
			// A stream that ends before the full size has arrived is an incomplete download: it is
			// left as dl_pause, as for any other failure, so a later start resumes it.
			if( !dl_state.equals("dl_pause") && dlFile.length() < vf_size_long )
				throw new IOException("Incomplete download : " + dlFile.length() + " of " + vf_size);
			
			// Receives the BigPlay folder, not the file's path, despite the parameter's name.
			downloadEnd(externalStoragePath);
		}
		catch (Exception e)
		{
			MLog.d(TAG, "Exception : " + e);
			
			// dl_file_size holds the last length written in the loop, or its earlier value if no
			// chunk was written, so the next Range request resumes from there.
			dl_state = "dl_pause";
			mDlService.getDlDB().update_dl_state(dl_state, vf_idx);
			mDlService.getDlDB().update_dl_file_size(dl_file_size, vf_idx);
			
			//DownloadActivity 에서 즉시 다운로드를 멈출 수 있도록 해준다.
			mThreadStart = false;
			
			if( mProgressUpdate )
			{
				if( DownloadActivity.downloadActHandler != null )
				{
					ProgressObj progressObj = new ProgressObj();
					progressObj.vf_idx = vf_idx;
					// A pause message carries no progress values, only vf_idx and pauseState.
					progressObj.pauseState = true;
					Message msg = Message.obtain(DownloadActivity.downloadActHandler, 0, 0, 0, progressObj);
					DownloadActivity.downloadActHandler.sendMessage(msg);
				}
			}			
		}		
	}
	
	/**
	 * The separator is appended so that a sibling such as ".../BigPlay2/x" does not pass the
	 * prefix test for ".../BigPlay". The folder itself does not count as inside.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException
	{
		String base = dir.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(base);
	}
	
	private void downloadEnd(String file_path) 
	{
		// A paused download keeps its temporary name and is not handed on.
		if( dl_state.equals("dl_pause") )
			return;
		
		// The temporary name is rebuilt from vf_title rather than taken from file_path. For
		// example, "a.mp4.zip.dl_big_play" is renamed to "a.mp4".
		File oldFile = new File(file_path + "/", vf_title + ".dl_big_play");
		String newName = vf_title;
		if( vf_title.contains(".mp4.zip") ) {
			newName = vf_title.replace(".mp4.zip", ".mp4");
		}
		// vf_title changes to the final name before it is copied into subMediaData.
		vf_title = newName;
		File newFile = new File(file_path + "/", vf_title);
		oldFile.renameTo(newFile);
		
		mDlService.nextDlStart(this);
		
		// The service's own SubMediaData object is filled in place, then passed with the folder
		// path to setMediaFileDBInsert.
		DownloadService.SubMediaData subMediaData = mDlService.getSubMediaData();
		subMediaData.vv_idx = vv_idx;
		subMediaData.vv_title = vv_title;
		subMediaData.vm_idx = vm_idx;
		subMediaData.vf_idx = vf_idx;
		subMediaData.vf_url = vf_url;
		subMediaData.vf_size = vf_size;
		subMediaData.cate_name = cate_name;
		subMediaData.cate_code = cate_code;
		subMediaData.vf_title = vf_title;
		subMediaData.vv_thumb = vv_thumb;
			
		mDlService.setMediaFileDBInsert(file_path, subMediaData);
	}	
}
