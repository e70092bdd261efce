/*
 * Applies a new user name after the server accepts it. It updates the heartbeat flag, the
 * fragment's name view, the session name and the USER_NAME preference. No connection shows a
 * toast, and failure leaves all of these unchanged.
 */
package com.solberix.fragments;

import android.widget.Toast;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.SessionData;
import com.solberix.utils.StaticMembers;

class UserNameCallback implements VolleyAjaxCallbacks {
	/**
	 * Callback to update userName
	 */
	final SettingsFragment fragment;
	/**
	 * UserName
	 */
	final String name;

	/**
	 * Constructor of UserNameCallback
	 * 
	 */
	UserNameCallback(SettingsFragment settingsFragment, String name) {
		this.fragment = settingsFragment;
		this.name = name;
	}

	@Override
	public void successCallback(String rawResponse) {
		SessionData.getInstance().setUserInfoHeartBeatFlag("1");
		fragment.userNameView.setText(name);
		// Writing the name to both the session and the preferences keeps the in-memory and stored
		// copies matching the view.
		SessionData.getInstance().setName(name);
		PreferenceHelper.save("USER_NAME", name);
	}

	@Override
	public void noInternetCallback() {
		Toast.makeText(fragment.getActivity(), StaticMembers.PLEASE_CHECK_YOUR_INTERNET, Toast.LENGTH_LONG).show();
	}

	@Override
	public void failCallback(String execinfo) {
	}
}
