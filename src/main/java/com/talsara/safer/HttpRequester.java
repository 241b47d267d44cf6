/*
 * Sends HTTP or HTTPS requests on a background thread and hands the response code and body back
 * through an Android Handler. startRequestThread creates an HttpRequestThread with the request
 * code, URL, method, body and handler, and starts it. The thread writes the body, reads the
 * response and finishes by posting one Message through sendMessage, whose what is the request
 * code. isHttpUrl checks a URL string beforehand, and installDefaultSslContext replaces the
 * default TLS socket factory for later HTTPS connections.
 */
package com.talsara.safer;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 서버에 통신하기 위한 클래스
 *
 */
final class HttpRequester
{
	private static int MSG_CODE_1000 = 1000;
	private static int MSG_CODE_1001 = 1001;
	private static int MSG_CODE_1002 = 1002;
	private static int MSG_CODE_1003 = 1003;
	private static int MSG_CODE_1004 = 1004;
	/**
	 * Used for both the connect and the read timeout, so each phase may wait up to 15 seconds.
	 */
	private static int TIMEOUT_MS = 15000;
	private static String METHOD_POST = "POST";
	private static String METHOD_GET = "GET";

	/**
	 * Captured once when the class is initialised, so later changes to the default verifier do not
	 * reach DELEGATING_HOSTNAME_VERIFIER.
	 */
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public static final HostnameVerifier DELEGATING_HOSTNAME_VERIFIER = new HostnameVerifier() {
		public final boolean verify(String hostname, SSLSession session) {
			return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
		}
	};
	
	private static boolean isHttpUrl(String url)
	{
		try {
            URL urlObj = new URL(url);
            if (!(urlObj.getProtocol().toLowerCase(Locale.ENGLISH).equals("https") ||
            		urlObj.getProtocol().toLowerCase(Locale.ENGLISH).equals("http")) ) {
                return false;
            }
            if (!url.contains("://")) {
                return false;
            }
        } catch (MalformedURLException e) {
            // Unparseable strings, including null or an unknown protocol, end here and return
            // false.
            e.printStackTrace();
            return false;
        }
		
		return true;
	}
		
	private static boolean startRequestThread(int requestCode,
			String url,
			String method,
			String postData,
			Handler handler)
	{
		HttpRequestThread thread = new HttpRequestThread(
				requestCode,
				url, 
				method, 
				postData, 
				handler
				);
		// Returns before the request runs, so true only means the thread was started; the outcome
		// arrives later on the handler.
		thread.start();
		
		return true;
	}

	public static void installDefaultSslContext() {
		try {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Null key and trust managers make the context use the platform defaults; the factory
			// becomes the default for every HttpsURLConnection created afterwards, and a failure
			// here is only printed.
			sslcontext.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext
					.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static final class HttpRequestThread extends Thread
	{
		private int requestCode;
		private String url;
		private String method;
		private String postData;
		private Handler handler;
		
		public HttpRequestThread(int requestCode,
				String url,
				String method,
				String postData,
				Handler handler)
		{
			this.requestCode = requestCode;
			this.url = url;
			this.method = method;
			this.postData = postData;
			this.handler = handler;
		}
		
		@Override
		public final void run()
	    {
	        URL urlObj = null;
	        HttpURLConnection conn = null;
	        OutputStream os = null;
	        OutputStreamWriter osw = null;
	        PrintWriter out = null;
	        InputStream is = null;
	        InputStreamReader isr = null;
	        BufferedReader br = null;
	        // Stays -1 unless the whole exchange finishes without an exception, which tells the
	        // handler the request failed.
	        int nResponseCode = -1;
	        StringBuffer strResponseBody = new StringBuffer();
	        
	        try {
	            urlObj = new URL(url);
	            if (urlObj.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
	                HttpsURLConnection https = ((HttpsURLConnection) urlObj.openConnection());
	                conn = https;
	            } else {
	                conn = (HttpURLConnection) urlObj.openConnection();
	            }

	            // 서버에 요청하고 결과를 받기 위한 설정
	            conn.setUseCaches(false);
	            conn.setConnectTimeout(TIMEOUT_MS);
	            conn.setReadTimeout(TIMEOUT_MS);
	            conn.setRequestMethod(method);
	            conn.setDoInput(true);
	            // The body is always written, whatever the method.
	            conn.setDoOutput(true);

	            // Post Body Making
	            os = conn.getOutputStream();
	            osw = new OutputStreamWriter(os, "UTF8");
	            out = new PrintWriter(osw);
	            // A null postData makes write throw NullPointerException, which the catch below
	            // handles like an I/O failure.
	            out.write(postData);
	            out.flush();

	            // 응답코드 획득 (응답을 끝까지 읽은 경우에만 결과로 전달)
	            int nCode = conn.getResponseCode();
	            // Only a 200 response has its body read; other codes are reported with an empty
	            // body.
	            if (nCode == HttpURLConnection.HTTP_OK)
	            {
	                is = conn.getInputStream();
	                isr = new InputStreamReader(is);
	                br = new BufferedReader(isr);
	                String strUrlResult = null;

	                // readLine drops line terminators, so a multi-line body arrives joined into
	                // one string without newlines.
	                while ((strUrlResult = br.readLine()) != null)
	                {
	                    strResponseBody.append(strUrlResult);
	                }
	            }
	            nResponseCode = nCode;
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        catch (NullPointerException e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            // Each close is tried on its own and its failure ignored, so one failing close
	            // stops neither the others nor the disconnect.
	            if (osw != null)
	            {
	                try {
	                    osw.close();
	                } catch (IOException e) {
	                }
	            }
	            if (os != null)
	            {
	                try {
	                    os.close();
	                } catch (IOException e) {
	                }
	            }
	            if (out != null)
	            {
	                try {
	                    out.close();
	                } catch (Exception e) {
	                }
	            }
	            if (br != null)
	            {
	                try {
	                    br.close();
	                } catch (IOException e) {
	                }
	            }
	            if (is != null)
	            {
	                try {
	                    is.close();
	                } catch (IOException e) {
	                }
	            }
	            if (isr != null)
	            {
	                try {
	                    isr.close();
	                } catch (IOException e) {
	                }
	            }
	            if (conn != null)
	            {
	                conn.disconnect();
	            }
	        }

	        if (handler != null) {
	    		// arg1 carries the HTTP code or -1, obj the collected body, which may be partial
	    		// when reading failed midway.
	    		sendMessage(handler, this.requestCode, nResponseCode, 0, strResponseBody.toString(), 0);
	        }
	    }
	}
	
	private static void sendMessage(Handler handler, int nWhat, int nArg1, int nArg2, Object obj, int nTime)
    {
        try {
            // Pending messages with the same what are dropped first, so only the newest result for
            // a request code stays queued.
            handler.removeMessages(nWhat, null);
            Message msg = new Message();
            msg.what = nWhat;
            msg.arg1 = nArg1;
            msg.arg2 = nArg2;
            msg.obj = obj;
            // nTime is the delay in milliseconds; the caller here passes 0 for immediate delivery.
            handler.sendMessageDelayed(msg, nTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
