package com.miveren.chat;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.SuperActivity;

public class SplashScreenActivity extends SuperActivity {

	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		progressBar = (ProgressBar) findViewById(R.id.progressBarSplash);

		int screenType = CommonUtils.getScreenType(getApplicationContext());
		if ("1".equals(PreferenceHelper.get("LOGGED_IN"))) {
			/** A saved login goes straight to the chat once the config is loaded */
			PreferenceHelper.initializeJsonPhp(screenType, new SplashLoginCallbacks(this));
		} else if (PreferenceHelper.contains("BASE_URL")) {
			/** A known site: load its config and texts for the login screen */
			PreferenceHelper.initializeJsonPhp(screenType, new SplashRegistrationCallbacks(this));
		} else {
			/** No site yet, so there is no config to load */
			new Handler().postDelayed(new SplashLoginRunnable(this), 1000);
		}
	}
}
