/*
 * Drives a WebView to load a page and wait until it shows the expected download content, then
 * signals onFinished. The constructor enables JavaScript, exposes a BrowserHtmlHandler to page
 * script as window.HTMLOUT, whose onHtmlProcessed forwards to onFinished, and installs a client
 * that injects a polling script whenever a page finishes loading. load only starts navigation; the
 * outcome comes back through the script calling HTMLOUT.processHTML.
 */
package com.lanlanix.sharendownload.util;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlanix.sharendownload.MainActivity;

public abstract class WebLinkLoader {
	WebView webView;

	public abstract void onFinished();
	
	public void load(final String url) {
		webView.loadUrl(url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public WebLinkLoader(WebView webview) {
		webView = webview;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new BrowserHtmlHandler() {
			
			@Override
			public void onHtmlProcessed() {
				onFinished();
			}
		}, "HTMLOUT");

		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				// Poll the page every second until the download content appears or the timeout is reached
				DownloadUtil.appendLog("onPageFinished: " + url, true);
				// The mp3 script succeeds when the markup holds Name :, then size :, then Download
				// MP3, and gives up on try later. Other formats succeed on Download Now and give
				// up on a visible ajaxErrorWrapper block followed by warning.png, or on Please try
				// later.
				if (MainActivity.selectedFormat.equals("mp3")) {
					// Any timer left from an earlier page finish is cleared first, so only one
					// poll runs. c counts one-second ticks, so with timeoutSeconds at 30 the
					// script gives up after about 30 seconds and reports an empty string.
					webView.loadUrl("javascript:c=0;"
							+ "if(typeof myVar !== 'undefined')clearInterval(myVar);"
							+ "myVar=setInterval(function(){myTimer();},1000);"
							+ "function myTimer(){c=c+1;str=document.documentElement.innerHTML; "
							+ "if ((str.match(/Name\\ :(.|[\\r\\n])*size\\ :(.|[\\r\\n])*" +
									"Download\\ MP3/g) || []).length != 0) {"
							+ "clearInterval(myVar);window.HTMLOUT.processHTML(str);} "
							+ "else if (c>=" + MainActivity.timeoutSeconds + " "
							+ "|| ((str.match(/try\\ later/g) || []).length != 0)) "
							+ "{clearInterval(myVar);window.HTMLOUT.processHTML('');}}");
				} else {
					webView.loadUrl("javascript:c=0;"
							+ "if(typeof myVar !== 'undefined')clearInterval(myVar);"
							+ "myVar=setInterval(function(){myTimer();},1000);"
							+ "function myTimer(){c=c+1;str=document.documentElement.innerHTML;"
							+ "if ((str.match(/Download\\ Now/g) || []).length != 0) {"
							+ "clearInterval(myVar);window.HTMLOUT.processHTML(str);} "
							+ "else if (c>=" + MainActivity.timeoutSeconds + " "
							+ "|| ((str.match(/ajaxErrorWrapper.*display:\\ block.*(.|[\\r\\n])*warning.png/g) || []).length != 0) "
							+ "|| ((str.match(/Please\\ try\\ later/g) || []).length != 0)) "
							+ "{clearInterval(myVar);window.HTMLOUT.processHTML('');}}");
				}
			}

		});
	}
}
