/*
 * Runs one background thread that takes queued requests in order, fetches each URL with an HTTP
 * GET and posts the body to the request's Handler. addQueue and clearQueue share mWaitQueue under
 * its lock and notify the waiting loop. stopThread sets the stop flag, empties the queue and wakes
 * the loop so it exits. The thread starts in the constructor.
 */
package kr.ixvito.bigplayplus.network;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import kr.ixvito.bigplayplus.common.MLog;

public class NetworkThread implements Runnable {
	private static final String TAG = "NetworkThread";
	/**
	 * Ten seconds, applied to both connecting and reading.
	 */
	private static final int TIMEOUT = 10000;
	private boolean mStopRequested = false;
	private ArrayList<NetworkData> mWaitQueue = null;
	private Thread mThread;

	public NetworkThread() {
		mWaitQueue = new ArrayList<NetworkData>();
		startThread();
	}

	public NetworkData getNetworkData(String url, Handler handler, BaseObj obj) {
		NetworkData data = new NetworkData(url, handler, obj);
		return data;
	}

	class NetworkData {
		private String mUrl = null;
		private Handler mHandler = null;
		private BaseObj mBaseObj = null;

		public NetworkData(String url, Handler handler, BaseObj obj)
		{
			mUrl = url;
			mHandler = handler;
			mBaseObj = obj;
		}

		public String getUrl() 
		{
			return mUrl;
		}

		public Handler getHandler() 
		{
			return mHandler;
		}

		public BaseObj getBaseObj() {
			return mBaseObj;
		}
	}

	private void startThread() 
	{
		mThread = new Thread(this);
		mThread.start();
	}

	/**
	 * 쓰레드를 종료한다.
	 */
	public void stopThread()
	{
		mStopRequested = true;
		clearQueue();
	}

	private void clearQueue()
	{
		synchronized (mWaitQueue) {
			mWaitQueue.clear();
			mWaitQueue.notify();
		}
	}

	public void addQueue(NetworkData data)
	{
		synchronized (mWaitQueue) {
			mWaitQueue.add(data);
			mWaitQueue.notify();
		}
	}

	@Override
	public void run() 
	{
		// An exception in one iteration is logged, and the loop goes on to the next request.
		while (!mStopRequested) 
		{
			try 
			{
				NetworkData data;

				synchronized (mWaitQueue) 
				{
					// A stop requested before this lock was taken has already notified, so it is
					// not waited for.
					if (mWaitQueue.isEmpty() && !mStopRequested) {
						mWaitQueue.wait();
					}

					// When the loop is woken by clearQueue with nothing queued, it goes back to
					// check the stop flag instead of removing from an empty list.
					if (mWaitQueue.isEmpty()) {
						continue;
					}

					data = mWaitQueue.remove(0);
				}

				// The network call runs outside the lock, so addQueue is not blocked during a slow
				// request.
				Handler handler = data.getHandler();
				String responseText = getResponseHttp(data.getUrl());

				BaseObj baseObj = data.getBaseObj();
				// responseText can be null after a failure; the handler treats that as no
				// connection.
				baseObj.setResponseText(responseText);
				 
				// The message carries the BaseObj in obj, which handleMessage casts back.
				Message msgObj = Message.obtain(handler, 0, 0, 0, baseObj);
				handler.sendMessage(msgObj);

			} catch(Exception e) {
				MLog.d(TAG, "run exception : " + e);
			}
		}
	}

	private String getResponseHttp(String targetURL) {  
		String responseText = null;
		URL url;
		HttpURLConnection urlCon = null;
		InputStream is = null;  
		try {  
			url = new URL(targetURL);  

			urlCon = (HttpURLConnection) url.openConnection();  
			urlCon.setRequestMethod("GET");
			urlCon.setConnectTimeout(TIMEOUT);
			urlCon.setReadTimeout(TIMEOUT);
			urlCon.setDoInput(true);
			urlCon.setDoOutput(true);
			urlCon.connect();

			StringBuffer sb = new StringBuffer();
			is = urlCon.getInputStream();  
			BufferedReader br = new BufferedReader(new InputStreamReader(is));  
			String line = null;  

			// Lines are rejoined with CRLF, so the text ends with a line break even if the body
			// did not.
			while( (line = br.readLine()) != null )  
				sb.append( line + "\r\n" );  

			responseText = sb.toString();  
		} catch (Exception ex) {  
			ex.printStackTrace();  
		}  finally  {
			// Each cleanup is wrapped so that a stream or connection that never opened does not
			// throw here.
			try { is.close(); } catch (Throwable t) {}
			try { urlCon.disconnect(); } catch (Throwable t) {}
		}

		return responseText;  
	}
}
