package com.miveren.chat;

import android.content.Intent;
import android.view.View;

class SplashLoginRunnable implements Runnable {

	final SplashScreenActivity splashActivity;
	/** Pass in the class itself in order to access its attributes */
	SplashLoginRunnable(SplashScreenActivity splashActivity) {
		this.splashActivity = splashActivity;
	}
	/**
	 * Go to the login screen and close the splash screen
	 */
	@Override
	public void run() {
		Intent intent = new Intent(splashActivity.getApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		splashActivity.startActivity(intent);
		splashActivity.progressBar.setVisibility(View.GONE);
		splashActivity.finish();
	}

}
