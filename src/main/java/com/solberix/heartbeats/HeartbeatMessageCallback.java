/*
 * Delivers one message from a heartbeat, one object per message. start either hands the text to
 * CommonUtils.translate with this object as its callback, or delivers at once. Every callback
 * outcome ends in deliver, so each start delivers the message once, whether or not the translation
 * works. deliver chooses the one-on-one or the chatroom path by whether buddy is null.
 */
package com.solberix.heartbeats;

import android.content.Intent;

import com.solberix.helpers.MessageHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.Buddy;
import com.solberix.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers one message a heartbeat brought: translated first when a language is chosen ("text
 * (sender)"), as it came when not, or when the translation fails.
 */
class HeartbeatMessageCallback implements VolleyAjaxCallbacks {
	final JSONObject message;
	final String sender;
	/** The one-on-one sender; null for a chatroom message. */
	final Buddy buddy;

	HeartbeatMessageCallback(JSONObject message, String sender, Buddy buddy) {
		this.message = message;
		this.sender = sender;
		this.buddy = buddy;
	}

	void start() {
		if (CommonUtils.isTranslationOn()) {
			CommonUtils.translate(message.optString("message"), this);
		} else {
			deliver();
		}
	}

	@Override
	public void successCallback(String response) {
		try {
			// Example: a translation "hi" of a message from sender S becomes "hi (S)".
			message.put("message", response + " (" + sender + ")");
		} catch (JSONException e) {
			// If put fails, the untranslated text is still delivered below.
			e.printStackTrace();
		}
		deliver();
	}

	@Override
	public void noInternetCallback() {
		deliver();
	}

	@Override
	public void failCallback(String response) {
		deliver();
	}

	private void deliver() {
		Intent intent;
		// The broadcast goes out even when MessageHelper drops the message as already stored.
		if (buddy == null) {
			MessageHelper.getInstance().handleChatroomMessage(message);
			intent = new Intent("EVENT_NEW_MESSAGE_CHATROOM");
		} else {
			MessageHelper.getInstance().handleOneOnOneMessage(buddy, message);
			intent = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		}
		intent.putExtra("NEW_MESSAGE", 1);
		PreferenceHelper.getContext().sendBroadcast(intent);
	}
}
