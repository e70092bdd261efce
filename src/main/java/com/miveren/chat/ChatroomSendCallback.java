/*
 * Receives the server reply for one sent chatroom message. It fills in the message's remote id and
 * sent time from the reply, then passes the message back to ChatroomActivity.onMessageSent.
 */
package com.miveren.chat;

import android.widget.Toast;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.ChatroomMessage;
import com.solberix.utils.Logger;

import org.json.JSONObject;

/**
 * Callback for when a chatroom message has been sent through network
 * 
 */
class ChatroomSendCallback implements VolleyAjaxCallbacks {

	final ChatroomActivity activity;
	final ChatroomMessage message;
	
	ChatroomSendCallback(ChatroomActivity activity, ChatroomMessage message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void successCallback(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			message.remoteId = jsonObject.getLong("id");
			// When the reply has no sent field, the local clock in milliseconds is used. A missing
			// or non-numeric id throws before this point, so onMessageSent is not called in that
			// case.
			if (jsonObject.has("sent")) {
				message.sentTimestamp = jsonObject.getLong("sent");
			} else {
				message.sentTimestamp = System.currentTimeMillis();
			}
			activity.onMessageSent(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void noInternetCallback() {
		Toast.makeText(activity.getApplicationContext(), activity.lang.getMobile().get24(),
						Toast.LENGTH_SHORT).show();
	}

	@Override
	public void failCallback(String response) {
		Logger.error("404");
	}
}
