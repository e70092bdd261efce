/*
 * Finishes a one-on-one message once an asynchronous call reports back, passes it to the message
 * helper for the buddy with the given id and broadcasts EVENT_NEW_MESSAGE_ONE_ON_ONE. Only success
 * changes the message; every outcome then takes the same handle-then-broadcast steps.
 */
package com.solberix.cc.transports;

import android.content.Intent;

import com.solberix.helpers.MessageHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.Buddy;

import org.json.JSONObject;

class BuddyMessageCallback implements VolleyAjaxCallbacks {
	final OneOnOneSubscribeCallback owner;
	final JSONObject message;
	final String sender;
	final long buddyId;

	BuddyMessageCallback(final OneOnOneSubscribeCallback userCometservice, final JSONObject message,
			final String sender, final long buddyId) {
		this.owner = userCometservice;
		this.message = message;
		this.sender = sender;
		this.buddyId = buddyId;
	}

	@Override
	public void successCallback(String response) {
		try {
			// The response, tagged with the sender, replaces the text, so "hi" from sender "ab"
			// becomes "hi (ab)"; if put throws, the old text stays and delivery still happens
			// below.
			message.put("message", response + " (" + sender + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
		MessageHelper.getInstance().handleOneOnOneMessage(Buddy.getBuddyDetails(Long.valueOf(buddyId)), message);
		Intent intent = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		intent.putExtra("NEW_MESSAGE", 1);
		PreferenceHelper.getContext().sendBroadcast(intent);
	}

	@Override
	public void noInternetCallback() {
		MessageHelper.getInstance().handleOneOnOneMessage(Buddy.getBuddyDetails(Long.valueOf(buddyId)), message);
		Intent intent = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		intent.putExtra("NEW_MESSAGE", 1);
		PreferenceHelper.getContext().sendBroadcast(intent);
	}

	@Override
	public void failCallback(String response) {
		// Failure ignores the response and delivers the message unchanged.
		MessageHelper.getInstance().handleOneOnOneMessage(Buddy.getBuddyDetails(Long.valueOf(buddyId)), message);
		Intent intent = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		intent.putExtra("NEW_MESSAGE", 1);
		PreferenceHelper.getContext().sendBroadcast(intent);
	}
}
