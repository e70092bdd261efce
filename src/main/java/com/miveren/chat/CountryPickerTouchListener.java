package com.miveren.chat;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Listener when the country picker is touched
 * When touched the user is taken to the country select activity
 */
class CountryPickerTouchListener implements View.OnTouchListener {
	
	final PhoneNumberActivity phoneActivity;
	/** Pass in references to class variables from the containing class */
	CountryPickerTouchListener(PhoneNumberActivity phoneActivity) {
		this.phoneActivity = phoneActivity;
	}

	/**
	 * On press
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts only on ACTION_DOWN, so a single touch starts one activity rather than one per move
		// or up event.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			Intent intent = new Intent(phoneActivity.getApplicationContext(), SelectCountryActivity.class);
			/** Launch the country select activity */
			phoneActivity.startActivity(intent);
		}
		/** Do not consume the touch event */
		return false;
	}

}
