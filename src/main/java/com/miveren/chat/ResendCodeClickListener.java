/*
 * Asks the server to resend the verification code for the stored CURRENT_PHONE and TEMP_ID,
 * posting action resend_code to the phone-register URL.
 */
package com.miveren.chat;

import android.view.View;
import android.view.View.OnClickListener;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;

class ResendCodeClickListener implements OnClickListener {

	final VerficiationActivity activity;
	
	ResendCodeClickListener(final VerficiationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		long l = System.currentTimeMillis();
		// The current time in milliseconds is added as a query parameter, so each request URL is
		// distinct.
		String url = URLFactory.getPhoneRegisterURL() + "?t=" + l;
		VolleyHelper mVolley = new VolleyHelper(activity.getApplicationContext(), url, new ResendCodeCallback(this));
		mVolley.addNameValuePair("phone", PreferenceHelper.get("CURRENT_PHONE"));
		mVolley.addNameValuePair("action", "resend_code");
		mVolley.addNameValuePair("temp_id", PreferenceHelper.get("TEMP_ID"));
		mVolley.sendAjax();
	}
};
