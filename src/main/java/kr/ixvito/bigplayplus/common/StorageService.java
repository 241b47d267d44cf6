package kr.ixvito.bigplayplus.common;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import com.calveren.videoplugin.VideoPluginManager;
import com.calveren.videoplugin.dto.VideoInfoDto;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * StorageService
 * @description : 동영상 검색 서비스
 */
public class StorageService extends Service {
	private static final String TAG = "StorageService";
	
	private StorageServiceReceiver mStorageServiceReceiver;
	
	//초기화 여부
	private boolean mInit = false;
	//동영상검색 여부
	private boolean mStorageStart = false;
	//스레드 시작 여부
	private boolean mStartThread;
	//최초 로딩 개수
	private final int INIT_VALUE = 10;
	//리스트 가져오는 스레드 시작 여부
	private boolean mStartGetListThread = false;
	//리스트 정렬 타입
	private String mSortOrder = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//Receiver 생성
		mStorageServiceReceiver = new StorageServiceReceiver();

		//Filter 정의
		IntentFilter filter = new IntentFilter("kr.ixvito.bigplayplus.StorageService");
		
		//Receiver로 전달받을 Filter 설정
		registerReceiver(mStorageServiceReceiver, filter);
		MLog.d(TAG, "onCreate");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MLog.d(TAG, "onStartCommand");
		
		// A null intent arrives on a sticky restart; only the init check below then runs.
		if(intent != null) {
			//리스트 초기화 플래그
			boolean initList = intent.getBooleanExtra("init_list", false);
			
			//리스트 초기화 여부 true로 변경
			if(initList)
				mStorageStart = true;
			
			//리스트가 초기화중이고 플래그값이 true이면 : 리스트 가져오기
			if(initList && mInit) {
				int totalSize = VideoPluginManager.getInstance(getApplicationContext()).getTotalSize();
				
				//사이즈 0이면 : 동영상 리스트 없음 메시지전송
				if(totalSize == 0) {
					sendNoList();
				//그외엔 : 동영상 리스트 가져오기 스레드 시작
				}else {
					// Asks for min(total, 10), e.g. total 4 asks for 4, total 25 asks for 10.
					int getList = (totalSize >= INIT_VALUE ? INIT_VALUE : totalSize);
					new Thread(new GetListThread(0, getList)).start();
				}
			}
			
			//리스트 새로고침 플래그 값 : true이면 리스트 비우기
			boolean refreshList = intent.getBooleanExtra("refresh_list", false);
			if(refreshList) {
				mStorageStart = true;
				// Empties the shared list in place; the next scan refills the same list object.
				VideoPluginManager.getInstance(getApplicationContext()).getList().clear();
			}
			
			//정렬기준 설정
			mSortOrder = intent.getStringExtra("sort_order");
		}
		
		//리스트 초기화
		if(!mInit)
			init();

		//we want this service to continue running until it is explicitly
        // stopped, so return sticky.
		return START_STICKY;
	}
	
	/**
	 * 리스트 초기화 함수
	 */
	private void init() {
		// Set before the thread starts so a second start command does not run a second scan.
		mInit = true;
		initList();
	}
	
	/**
	 * 리스트 초기화 쓰레드 함수
	 */
	private void initList() {
		new Thread(new MediaThread()).start();
	}
	
	/**
	 * 동영상 리스트가 없음을 전송하는 함수
	 */
	private void sendNoList() {
		// Both messages go to the StorageActivity action; listeners there tell them apart by
		// extra.
		Intent noList = new Intent("kr.ixvito.bigplayplus.StorageActivity");
		noList.putExtra("no_list", true);
		sendBroadcast(noList);
	}
	
	/**
	 * 동영상 리스트 삽입을 전송하는 함수
	 */
	private void sendInsertList(int startIdx, int max) {
		Intent insertList = new Intent("kr.ixvito.bigplayplus.StorageActivity");
		insertList.putExtra("insert_list", true);
		insertList.putExtra("start_idx", startIdx);
		insertList.putExtra("max", max);
		sendBroadcast(insertList);
	}
	
	/**
	 * Grabs a frame at 30 seconds and scales it to 320x185; returns null if any step fails.
	 */
	private Bitmap getTempStreamingThumbnail(Uri uri)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bm = null;
		
		try 
		{
			retriever.setDataSource(uri.toString(), new HashMap<String, String>());

			// 30초 부분 썸네일을 추출 하도록 한다.
			bm = retriever.getFrameAtTime(30000000);
		} 
		catch (Exception e) 
		{
			MLog.d(TAG, "getTempStreamingThumbnail Exception 1 : " + e);
		}
		finally 
		{
			try {
				// Released in finally so the retriever is freed even when reading the frame fails.
				retriever.release();
			} catch (Exception e) {
				MLog.d(TAG, "getTempStreamingThumbnail Exception 2 : " + e);
			}
		}

		if (bm != null)
		{
			bm = Bitmap.createScaledBitmap(bm, 320, 185, false);
		}

		return bm;
	}
	
	private String getThumbnailPathForLocalFile(long fileId)
	{
		String path = null;
		String[] projection = { MediaStore.Video.Thumbnails.DATA };
		ContentResolver cr = getContentResolver();
		// Called first so MediaStore builds the mini thumbnail; its returned bitmap is discarded.
		MediaStore.Video.Thumbnails.getThumbnail(cr,
				fileId,
				MediaStore.Video.Thumbnails.MINI_KIND,
				null );

		Cursor cursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + fileId, null, null);
		// Returns null when no thumbnail row exists for this video.
		if (cursor.moveToFirst()) {
			int columnIndex = cursor
					.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
			path = cursor.getString(columnIndex);
		}
		cursor.close();

		return path;
	}
	
	/**
	 * 동영상검색 스레드
	 */
	private class MediaThread implements Runnable {
		@SuppressLint("SimpleDateFormat")
		public void run() {
			VideoPluginManager vpMgr = VideoPluginManager.getInstance(getApplicationContext());
			ArrayList<VideoInfoDto> list = vpMgr.getList();
			
			ContentResolver localMediaResolver = getContentResolver();
			
			if(mSortOrder == null)
				mSortOrder = MediaStore.Video.Media.DATE_MODIFIED;
			
			// Size sorts ascending; every other column sorts descending, newest first.
			String sortType = MediaStore.Video.Media.SIZE.equals(mSortOrder) ? " ASC" : " DESC"; 
			
			Cursor cursor = localMediaResolver.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI
							, VideoPluginManager.videoProjection
							, null
							, null
							, mSortOrder + sortType);	//정렬순
			// An empty or failed query takes the else branch and sends no_list.
			if(cursor != null && cursor.moveToFirst()) {
				vpMgr.setTotalSize(cursor.getCount());
				int maxVal = vpMgr.getTotalSize();
				
				//사이즈가 0이면 : 동영상 리스트 없음 메시지전송
				if(maxVal == 0) {
					sendNoList();
					return;
				}
				
				//스레드 시작 플래그
				mStartThread = true;
				//썸네일 경로 체크
				String thumbFolderPath = getFilesDir().getPath() + "/thumbs";
				
				//썸네일 폴더 경로 없을시 폴더 생성
				File folder = new File(thumbFolderPath);
				if(!folder.exists())
					folder.mkdirs();
				
				int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
				int nameColumn = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
				int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
				int dateAddedColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
				int dateModifiedColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
				
				//추가된 항목 개수
				int count = 0;
				
				//리스트 차례대로 추가
				do{
					//돌다가 스레드 종료되면 break
					if(!mStartThread)
						break;
					
					VideoInfoDto dto = new VideoInfoDto();
					
					dto.id = cursor.getLong(idColumn);
					dto.title = cursor.getString(nameColumn);
					dto.path = cursor.getString(dataColumn);
					dto.duration = cursor.getInt(durationColumn);
					dto.addedDate = cursor.getLong(dateAddedColumn);
					dto.modifiedDate = cursor.getLong(dateModifiedColumn);
					// File.length gives 0 when the file is missing.
					dto.fileSize = new File(dto.path).length();
					dto.isDRM =	0;
					
					String tempPath = "";
					// Only rows with zero duration go through getThumbPath; a non-empty result
					// marks them as DRM.
					if(dto.duration == 0)
					{
						tempPath = VideoPluginManager.getThumbPath(dto.path);
					}
					
					if(tempPath != null && !tempPath.equals(""))
					{
						dto.isDRM =	1;
						//썸네일 이미지 저장
						String thumbPath = thumbFolderPath + "/" + dto.title + "_" + dto.addedDate + ".jpg";
						
						//생성될 썸네일파일 경로에 파일이 존재하는지 체크
						File thumbnail = new File(thumbPath);
						if(!thumbnail.exists()) {
							Bitmap bm = getTempStreamingThumbnail(Uri.parse(tempPath));
							FileOutputStream out;
							if(bm != null) {
								try {
									out = new FileOutputStream(thumbPath);
									
									bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
									out.close();
								}
								catch(Exception ex)
								{
									MLog.d(TAG, "MediaThread Exception 1 : " + ex);
								}
							}
						}
						
						dto.thumbPath = thumbPath;
						
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						retriever.setDataSource(Uri.parse(tempPath).toString(), new HashMap<String, String>());

						// Duration is read from the file because MediaStore gave 0; with no value
						// it stays 0.
						String drmDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						try {
							retriever.release();
						} catch (Exception e) {
							MLog.d(TAG, "MediaThread Exception 3 : " + e);
						}
						if(drmDuration != null)
							dto.duration =  Integer.valueOf(drmDuration);
						
						VideoPluginManager.drmThumbClose();
					}
					else
					{
						// Local files use MediaStore's thumbnail path; with none the thumb path is
						// "".
						dto.thumbPath = getThumbnailPathForLocalFile(dto.id);
						
						if (dto.thumbPath == null)
						{
							dto.thumbPath = "";
						}
						else
						{
							//생성될 썸네일파일 경로에 파일이 존재하는지 체크
							File thumbnail = new File(dto.thumbPath);
							if(!thumbnail.exists()) {
								Bitmap bm = ThumbnailUtils.createVideoThumbnail(dto.path, MediaStore.Video.Thumbnails.MICRO_KIND);
								FileOutputStream out;
								if(bm != null) {
									try {
										out = new FileOutputStream(dto.thumbPath);
										
										bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
										out.close();
									}
									catch(Exception ex)
									{
										MLog.d(TAG, "MediaThread Exception 2 : " + ex);
									}
								}
							}
						}							
					}
					
					//duration을 스트링으로 저장
					dto.stringDuration = "";
					// Duration is in milliseconds: 253000 ms gives 0 h, 4 min, 13 s, shown as
					// 00:04:13.
					long duration = dto.duration;
					long hr = duration / (1000 * 60 * 60);
					long min = duration / (1000 * 60) % 60;
					long sec = duration/ 1000 % 60;

					//duration값을 스트링화 (ex: 00:04:13)
					if (hr >= 10)
						dto.stringDuration += hr;
					else
						dto.stringDuration += "0" + hr;
					if (min >= 10)
						dto.stringDuration += ":" + min;
					else
						dto.stringDuration += ":0" + min;
					if (sec >= 10)
						dto.stringDuration += ":" + sec;
					else
						dto.stringDuration += ":0" + sec;
					
					dto.stringFileSize = Util.getTotalSize(dto.fileSize);
					
					//리스트에 추가
					list.add(dto);
					count++;
					//최초 10개가 삽입된 상태면 갱신 메시지 전송
					if(mStorageStart && ((count == INIT_VALUE) || (maxVal < INIT_VALUE && maxVal == count))) {
						sendInsertList(0, count);
					}
				} while(cursor.moveToNext());
			} else {
				sendNoList();
			}
			if(cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Receiver
	 * @description : 동영상리스트 추가, 리스트 추가 중지를 위한 Receiver
	 */
	public class StorageServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// storage_finish wins if both extras are set.
			boolean finish = intent.getBooleanExtra("storage_finish", false);
			boolean getList = intent.getBooleanExtra("get_list", false);
			if(finish)
				mStorageStart = false;
			else if(getList)
				startGetListThread(intent);
		}
		
		/**
		 * 리스트 추가 스레드 시작함수
		 * @param intent
		 */
		private void startGetListThread(Intent intent) {
			int startIdx = intent.getIntExtra("start_idx", 0);
			int max = intent.getIntExtra("max", 0);
			mStorageStart = true;
			new Thread(new GetListThread(startIdx, max)).start();
		}
	}
	
	/**
	 * 다음 리스트 받을 스레드
	 * @description : Receiver로부터 스레드 시작을 받고 리스트 추가을 담당하는 스레드
	 */
	public class GetListThread implements Runnable {
		private int mStartIdx;
		private int mMax;
		
		private GetListThread(int startIdx, int max) {
			mStartIdx = startIdx;
			mMax = max;
			// Any new GetListThread sets this flag, and it is shared, so one thread finishing
			// stops all others.
			mStartGetListThread = true;
		}
		
		public void run() {
			try {
				// Busy-waits with no sleep until the scan has added at least mMax rows, then
				// reports the range once.
				while(true) {
					if(!mStartGetListThread)
						break;
					int curSize = VideoPluginManager.getInstance(getApplicationContext()).getList().size();
					if(mMax <= curSize) {
						// The count is reported only if the screen still wants updates; the loop
						// ends either way.
						if(mStorageStart)
							sendInsertList(mStartIdx, mMax);
						mStartGetListThread = false;
						break;
					}
				}
			} catch(Exception e) {}
		}
	}
	
	/**
	 * 서비스 종료시 실행되는 함수
	 */
	@Override
	public void onDestroy() {
		MLog.d(TAG, "onDestroy()");
		
		//스레드 정지
		mStartThread = false;
		//리스트 가져올 스레드 정지
		mStartGetListThread = false;
		//리스트 추가 플래그 정지
		mStorageStart = false;
		
		//리시버 해제
		if(mStorageServiceReceiver != null) {
			// Unregistered once and nulled, so a repeat call does not unregister twice.
			unregisterReceiver(mStorageServiceReceiver);
			mStorageServiceReceiver = null;
		}

		VideoPluginManager.getInstance(getApplicationContext()).close();
		
		super.onDestroy();
	}
}
