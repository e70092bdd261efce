/*
 * Handles the server reply to sending a one-on-one message. It reads the remote id from the JSON
 * response, fills in the message's remote id and sent time, and hands the message back to the chat
 * activity; failure and no connection only log or show a toast.
 */
package com.miveren.chat;

import android.widget.Toast;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.Logger;

import org.json.JSONObject;

class MessageSendCallbacks implements VolleyAjaxCallbacks {

	final SingleChatActivity singleChatActivity;
	final OneOnOneMessage message;
	
	/** Pass in references to the required values */
	MessageSendCallbacks(SingleChatActivity singleChatActivity, OneOnOneMessage message) {
		this.singleChatActivity = singleChatActivity;
		this.message = message;
	}
	
	@Override
	public void successCallback(String response) {
		try {
					Logger.error("ressult ="+response);
					JSONObject jsonObject = new JSONObject(response);
					/** Read the remote id as a long */
					Long id = Long.valueOf(jsonObject.getLong("id"));
					/** If id is -1 */
					if(id == -1) {
						  Logger.error("you are banned by other user");
					}
					/** If id is something else */
					else {
						// For example a reply of {"id":42,"sent":1234} gives remoteId 42 and
						// sentTimestamp 1234; without "sent" the device clock in milliseconds is
						// used instead.
						message.remoteId = id;
						/** Get returning time stamp for sent */
						if(jsonObject.has("sent")) {
							message.sentTimestamp = jsonObject.getLong("sent");
						} else {
							message.sentTimestamp = System.currentTimeMillis();
						}
						singleChatActivity.sendOneOnOneMessage(message);
					}
		} catch (Exception e) {
			// A reply that is not JSON or lacks "id" lands here, so the message is not passed on.
			e.printStackTrace();
		}
	}

	@Override
	public void failCallback(String response) {
		Logger.error("404");
	}

	@Override
	public void noInternetCallback() {
		  Toast.makeText(singleChatActivity.getApplicationContext(), singleChatActivity.lang.getMobile().get24(), Toast.LENGTH_SHORT).show();
	}
}
