/*
 * Looks up a URL's Content-Length on a background thread and returns it as text; getContentLength
 * gives -1 when the length is unknown, which becomes the string -1, and any exception yields null.
 * Only params[0] is used.
 */
package com.lanlanix.sharendownload.util;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class SizeFetchTask extends AsyncTask<String, Void, String> {

	private String fetchContentLength(String address) {
		String sizeString = null;
		
	    try {
	        URL url = new URL(address);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.connect();
	        sizeString = "" + conn.getContentLength();
	        conn.disconnect();
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
		return sizeString;
	}
	
	protected String fetchInBackground(String... params) {
		return fetchContentLength(params[0]);
	}

	@Override
	protected String doInBackground(String... params) {
		return fetchInBackground(params);
	}
}
