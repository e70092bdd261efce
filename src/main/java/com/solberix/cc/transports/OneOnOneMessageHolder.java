/*
 * Parks a one-on-one message whose sender is not stored as a buddy and asks MessageHelper to add
 * that buddy. Delivery resumes from the add's callback, whether the add worked or not.
 */
package com.solberix.cc.transports;

import com.solberix.helpers.MessageHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.models.Buddy;

import org.json.JSONObject;

/**
 * A comet message from someone not on the buddy list yet, held while MessageHelper fetches them as
 * a buddy; then it is delivered like any other.
 */
class OneOnOneMessageHolder implements CometchatCallbacks {
	final JSONObject message;
	final String buddyId;
	/** The buddy's name, known once they are stored. */
	String sender;

	OneOnOneMessageHolder(JSONObject message, String buddyId) {
		this.message = message;
		this.buddyId = buddyId;
	}

	void fetchBuddy() {
		MessageHelper.getInstance().addBuddy(Long.valueOf(buddyId), this);
	}

	@Override
	public void successCallback() {
		Buddy buddy = Buddy.getBuddyDetails(Long.valueOf(buddyId));
		// Falls back to the id as the displayed name when the lookup still finds nothing, for
		// example after a failed add.
		sender = buddy == null ? buddyId : buddy.name;
		OneOnOneSubscribeCallback.translateOrDeliver(message, new OneOnOneResponseCallback(this));
	}

	@Override
	public void failCallback() {
		// Delivery never depends on the add succeeding; failure takes the same path.
		successCallback();
	}
}
