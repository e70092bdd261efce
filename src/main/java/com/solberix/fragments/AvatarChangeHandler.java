/*
 * Turns the server's reply to an avatar change into a callback. The reply arrives as a Message
 * whose obj holds the response text and whose what holds a code. On success the new avatar link is
 * stored in the shared SessionData.
 */
package com.solberix.fragments;

import android.os.Handler;
import android.os.Message;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

import org.json.JSONObject;

class AvatarChangeHandler extends Handler {
	/**
	 * Handler for changing avatar
	 */
	final SettingsFragment fragment;

	/**
	 * Callback related to avatar change
	 */
	final CometchatCallbacks callbacks;

	/**
	 * Constructor
	 * 
	 * @param settingsFragment
	 * @param callbacks
	 */
	AvatarChangeHandler(SettingsFragment settingsFragment, CometchatCallbacks callbacks) {
		this.fragment = settingsFragment;
		this.callbacks = callbacks;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		String result = msg.obj.toString();
		Logger.error("Response of change avatar =" + result);
		// Only code 200 is handled; any other what value is logged and then ignored.
		switch (msg.what) {
			case 200:
				try {
					JSONObject responseJsonObject = new JSONObject(result);
					// A status other than "1" calls neither callback.
					if (responseJsonObject.getString("status").equals("1")) {
						callbacks.successCallback();
						// Success is reported before "avatar" is read, so a missing key also
						// reaches the catch and reports failure.
						SessionData.getInstance().setAvatarLink(responseJsonObject.getString("avatar"));
					}

				} catch (Exception e) {
					callbacks.failCallback();
					e.printStackTrace();
				}
		}
	}
}
