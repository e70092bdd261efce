/*
 * Callback for the resend-code request. Success and failure replies are only written to the error
 * log and a missing connection is ignored, so the user sees no feedback either way.
 */
package com.miveren.chat;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;

class ResendCodeCallback implements VolleyAjaxCallbacks {

	final ResendCodeClickListener parent;
	
	ResendCodeCallback(final ResendCodeClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void successCallback(String response) {
		Logger.error("s resopne =" + response);
	}

	@Override
	public void noInternetCallback() {
		//do nothing
		
	}

	@Override
	public void failCallback(String response) {
		Logger.error("f resopne =" + response);
	}
};
