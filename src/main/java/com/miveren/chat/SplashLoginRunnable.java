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
		// This intent is started twice, first without flags and again after they are added, so the
		// login screen may open twice.
		splashActivity.startActivity(intent);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		splashActivity.startActivity(intent);
		splashActivity.progressBar.setVisibility(View.GONE);
		splashActivity.finish();
	}

}
