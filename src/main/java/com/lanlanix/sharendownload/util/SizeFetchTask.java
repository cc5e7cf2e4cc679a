package com.lanlanix.sharendownload.util;

import android.os.AsyncTask;

import java.net.URL;
import java.net.URLConnection;

public class SizeFetchTask extends AsyncTask<String, Void, String> {

	private String fetchContentLength(String address) {
		String sizeString = null;
		
	    try {
	        URL url = new URL(address);
	        URLConnection conn = (URLConnection) url.openConnection();
	        conn.connect();
	        sizeString = "" + conn.getContentLength();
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
