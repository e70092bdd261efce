package com.miveren.chat;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link inside the WebView instead of handing it to another app.
 */
class ProfileWebViewClient extends WebViewClient {

	final ViewBuddyProfileActivity activity;
	
	ProfileWebViewClient(ViewBuddyProfileActivity activity) {
		this.activity = activity;
	}

	/**
	 * All the WebView links are loaded by the application
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		// Returning true tells the WebView this method has already loaded the URL.
		return true;
	}
}
