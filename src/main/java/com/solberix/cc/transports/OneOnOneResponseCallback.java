/*
 * Completes a one-on-one message kept in a OneOnOneMessageHolder once an asynchronous call reports
 * back; the holder supplies the message, sender and buddy id. Success rewrites the message text,
 * and every outcome then hands the message to the helper for that buddy and broadcasts
 * EVENT_NEW_MESSAGE_ONE_ON_ONE with NEW_MESSAGE set to 1.
 */
package com.solberix.cc.transports;

import android.content.Intent;

import com.solberix.helpers.MessageHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.Buddy;

class OneOnOneResponseCallback implements VolleyAjaxCallbacks {
	final OneOnOneMessageHolder wrapper;

	OneOnOneResponseCallback(final OneOnOneMessageHolder wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void successCallback(String response) {
		try {
			// Writes into the holder's own JSONObject, so response "yo" from sender "ef" leaves
			// "yo (ef)" there; an exception keeps the old text and delivery still follows.
			wrapper.message.put("message", response + " (" + wrapper.sender + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
		MessageHelper.getInstance().handleOneOnOneMessage(
				Buddy.getBuddyDetails(Long.valueOf(wrapper.buddyId)), wrapper.message);
		Intent intent = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		intent.putExtra("NEW_MESSAGE", 1);
		PreferenceHelper.getContext().sendBroadcast(intent);
	}
	
	@Override
	public void noInternetCallback() {
		MessageHelper.getInstance().handleOneOnOneMessage(
				Buddy.getBuddyDetails(Long.valueOf(wrapper.buddyId)), wrapper.message);
		Intent intent = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		intent.putExtra("NEW_MESSAGE", 1);
		PreferenceHelper.getContext().sendBroadcast(intent);
	}

	@Override
	public void failCallback(String response) {
		MessageHelper.getInstance().handleOneOnOneMessage(
				Buddy.getBuddyDetails(Long.valueOf(wrapper.buddyId)), wrapper.message);
		Intent intent = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		intent.putExtra("NEW_MESSAGE", 1);
		PreferenceHelper.getContext().sendBroadcast(intent);
	}

}
