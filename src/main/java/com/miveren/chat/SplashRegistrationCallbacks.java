/*
 * Decides where the app goes after the splash screen's registration step succeeds, then hides the
 * progress bar and closes the splash screen; on failure it only hides the progress bar. The route
 * depends on a fixed variation value: 1 or 4 go to the login screen, while 2 or 3 pick a screen
 * from the stored registration status.
 */
package com.miveren.chat;

import android.content.Intent;
import android.view.View;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.CometchatCallbacks;

class SplashRegistrationCallbacks implements CometchatCallbacks {
	
	final SplashScreenActivity splashActivity;
	/** Pass in the entire class in order to access its attributes */
	SplashRegistrationCallbacks(SplashScreenActivity splashActivity) {
		this.splashActivity = splashActivity;
	}

	@Override
	public void successCallback() {
		
		// With the value fixed at 1, the switch always takes the login branch.
		final int variation = 1;
		
		switch(variation) {
			case 1: 
			case 4:
				Intent intent = new Intent(splashActivity.getApplicationContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				splashActivity.startActivity(intent);
				break;
			case 2:
			case 3:
				/** Check for the registration status */
				/** If the registration status is verification pending */
				if("1".equals(PreferenceHelper.get("REGISTRATION_STATUS"))) {
					/** Go to the verification screen */
					intent = new Intent(splashActivity.getApplicationContext(), VerficiationActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					splashActivity.startActivity(intent);
				} else if("2".equals(PreferenceHelper.get("REGISTRATION_STATUS"))) {
					intent = new Intent(splashActivity.getApplicationContext(), CreateProfileActivity.class);
					// The profile screen receives the stored temporary id under TEMP_ID.
					intent.putExtra("TEMP_ID", PreferenceHelper.get("TEMP_ID"));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					splashActivity.startActivity(intent);
					/** If the current registration status is signup finish */
				} else if("3".equals(PreferenceHelper.get("REGISTRATION_STATUS"))) {
					// Status "3" also adds FLAG_ACTIVITY_NEW_TASK, which the other branches do not
					// set.
					intent = new Intent(splashActivity.getApplicationContext(), CometChatActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					splashActivity.startActivity(intent);
				} else {
					// Any other status, including no stored value, starts registration again from
					// the phone number screen.
					intent = new Intent(splashActivity.getApplicationContext(), PhoneNumberActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					splashActivity.startActivity(intent);
				}
				break;
			default:
				break;
		}
		// Runs after every branch, including the default, so the splash screen is always closed on
		// success.
		splashActivity.progressBar.setVisibility(View.GONE);
		splashActivity.finish();
	}

	@Override
	public void failCallback() {
		splashActivity.progressBar.setVisibility(View.GONE);
	}

}
