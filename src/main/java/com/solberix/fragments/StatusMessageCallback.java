/*
 * Applies a new status message after the server accepts it. It sets the session heartbeat flag to
 * "1", shows the message in the fragment's view and saves it under STATUS_MESSAGE. Without a
 * connection it shows a toast. On failure nothing changes, so the view and the stored preference
 * keep the previous message.
 */
package com.solberix.fragments;

import android.widget.Toast;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.SessionData;
import com.solberix.utils.StaticMembers;

class StatusMessageCallback implements VolleyAjaxCallbacks {
	/**
	 * Callback to update Status Message
	 */
	final SettingsFragment fragment;
	/**
	 * Message
	 */
	final String message;

	/**
	 * Constructor
	 * 
	 * @param settingsFragment
	 * @param message
	 */
	StatusMessageCallback(SettingsFragment settingsFragment, String message) {
		this.fragment = settingsFragment;
		this.message = message;
	}

	@Override
	public void successCallback(String rawResponse) {
		SessionData.getInstance().setUserInfoHeartBeatFlag("1");
		fragment.statusMessageView.setText(message);
		PreferenceHelper.save("STATUS_MESSAGE", message);
	}

	@Override
	public void noInternetCallback() {
		Toast.makeText(fragment.getActivity(), StaticMembers.PLEASE_CHECK_YOUR_INTERNET, Toast.LENGTH_LONG).show();
	}

	@Override
	public void failCallback(String rawResponse) {
	}
}
