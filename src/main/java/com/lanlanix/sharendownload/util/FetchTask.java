/*
 * Runs a POST request on a background thread: the part of the address after ? becomes the request
 * body, and the response text is read and trimmed. onPostExecute then hands it to onResult on the
 * main thread, or, if anything failed, passes the exception to onError. Errors are captured in
 * lastException rather than thrown.
 */
package com.lanlanix.sharendownload.util;

import android.os.AsyncTask;

import com.lanlanix.sharendownload.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class FetchTask extends AsyncTask<String, Void, String> {

	/**
	 * Written on the background thread and read in onPostExecute; nothing resets it, so one
	 * failure makes this instance report onError.
	 */
	private Exception lastException = null;

	/**
	 * Lines are rejoined with \n, so CR LF endings become \n, and trim drops the final newline and
	 * any surrounding whitespace.
	 */
	private String readStream(InputStream is) throws IOException {               
	    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
	    String line;
	    StringBuilder total = new StringBuilder(); 
	    while((line = bufferedReader.readLine()) != null) {
	        total.append(line).append('\n');
	    }
	    is.close();
	    return total.toString().trim();
	}
	
	private String post(String address) {
	    HttpURLConnection conn = null;
		try {
			// Query string after '?' is sent as the POST body
			String urlParameters = address;
			address = address.split("\\?")[0];
			urlParameters = urlParameters.substring(urlParameters.indexOf("?") + 1);
	        URL url = new URL(address);
	        conn = (HttpURLConnection) url.openConnection();
	        // MainActivity.timeoutSeconds is in seconds, so 30 gives a 30000 ms connect timeout.
	        conn.setConnectTimeout(MainActivity.timeoutSeconds * 1000);
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("User-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.94 Safari/537.4");
	        conn.setDoOutput(true);
	        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
	        wr.writeBytes(urlParameters);
	        wr.flush();
	        wr.close();
	        return readStream(new BufferedInputStream(conn.getInputStream()));
	    } catch (Exception ex) {
	    	lastException = ex;
	    } finally {
	        if (conn != null) {
	            conn.disconnect();
	        }
	    }
		return null;
	}
	
	protected String postInBackground(String... params) {
		return post(params[0]);
	}

	public void onError(Exception ex) {
		ex.printStackTrace();
	}
	
	public abstract void onResult(String str);
	
	protected void deliverResult(String result) {
		if (lastException == null) {
			onResult(result);
		} else {
			onError(lastException);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		return postInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}
}
