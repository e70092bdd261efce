package com.miveren.chat;

import android.content.Intent;
import android.view.View;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.CometchatCallbacks;

class SplashLoginCallbacks implements CometchatCallbacks {

	final SplashScreenActivity splashActivity;
	/** Pass the entire class in order to access its attribute */
	SplashLoginCallbacks(SplashScreenActivity splashActivity) {
		this.splashActivity = splashActivity;
	}
	
	@Override
	public void successCallback() {
 		// CLEAR_TASK only takes effect together with NEW_TASK, which is not set here.
 		Intent intent = new Intent(splashActivity, CometChatActivity.class);
 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		splashActivity.startActivity(intent);
		/** Kill the splash activity */
		splashActivity.finish();
		// Touches the progress bar after finish, then clears the field; a second callback would
		// hit a null progressBar.
		splashActivity.progressBar.setVisibility(View.GONE);
		/** Release the progress view */
		splashActivity.progressBar = null;
	}

	@Override
	public void failCallback() {
		/** If cached JSON PHP data is stored */
		if(PreferenceHelper.contains("JSON_PHP_DATA")) {
			/** Take the user to the chat activity */
			Intent intent = new Intent(splashActivity, CometChatActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			splashActivity.startActivity(intent);
			splashActivity.finish();
		}
		splashActivity.progressBar.setVisibility(View.GONE);
	}

}
