/*
 * Finishes a chatroom message once an asynchronous call reports back, passes it to the message
 * helper and broadcasts EVENT_NEW_MESSAGE_CHATROOM with NEW_MESSAGE set to 1. Success rewrites the
 * message text; no connection or failure sends it on as it came, through the same two steps.
 */
package com.solberix.cc.transports;

import android.content.Intent;

import com.solberix.helpers.MessageHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

class ChatroomMessageCallback implements VolleyAjaxCallbacks {
	final ChatroomSubscribeCallback chatroom;
	final JSONObject message;
	final String sender;

	ChatroomMessageCallback(final ChatroomSubscribeCallback chatroom, final JSONObject message, final String sender) {
		this.chatroom = chatroom;
		this.message = message;
		this.sender = sender;
	}

	@Override
	public void successCallback(String response) {
		try {
			// Response "ok" from sender "cd" becomes "ok (cd)"; an exception here leaves the old
			// text, which is still handled below.
			message.put("message", response + " (" + sender + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
		MessageHelper.getInstance().handleChatroomMessage(message);
		Intent intent = new Intent("EVENT_NEW_MESSAGE_CHATROOM");
		intent.putExtra("NEW_MESSAGE", 1);
		PreferenceHelper.getContext().sendBroadcast(intent);

	}

	@Override
	public void noInternetCallback() {
		MessageHelper.getInstance().handleChatroomMessage(message);
		Intent intent = new Intent("EVENT_NEW_MESSAGE_CHATROOM");
		intent.putExtra("NEW_MESSAGE", 1);
		PreferenceHelper.getContext().sendBroadcast(intent);

	}

	@Override
	public void failCallback(String response) {
		// The failure response is not used.
		MessageHelper.getInstance().handleChatroomMessage(message);
		Intent intent = new Intent("EVENT_NEW_MESSAGE_CHATROOM");
		intent.putExtra("NEW_MESSAGE", 1);
		PreferenceHelper.getContext().sendBroadcast(intent);

	}
}
