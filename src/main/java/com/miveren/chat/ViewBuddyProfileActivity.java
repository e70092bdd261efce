/*
 * Shows a profile page in a web view with JavaScript enabled, titled with the buddy name passed in
 * the intent.
 */
package com.miveren.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.solberix.utils.SuperActivity;

public class ViewBuddyProfileActivity extends SuperActivity{

	private Long buddyId;
	private String buddyName;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_profile);

		Intent intent = getIntent();
		// Without the BUDDY_ID extra, buddyId is 0.
		buddyId = intent.getLongExtra("BUDDY_ID", 0);
		buddyName = intent.getStringExtra("BUDDY_NAME");
		getSupportActionBar().setTitle("Profile of "+buddyName);

		WebView webView = (WebView)findViewById(R.id.profileView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ProfileWebViewClient(this));
		String url = "http://www.google.com";
		webView.loadUrl(url);
	}
}
