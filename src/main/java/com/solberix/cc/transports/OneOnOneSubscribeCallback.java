/*
 * Receives one-on-one messages from PubNub and moves them to the main thread. Each is routed by
 * whether its sender is a stored buddy. Known senders go straight to the translate-or-deliver step
 * with their stored name. Unknown ones wait in a holder until the buddy is fetched.
 * translateOrDeliver is also used by the chatroom and holder paths.
 */
package com.solberix.cc.transports;

import android.os.Handler;
import android.os.Looper;

import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.Buddy;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.Logger;

import org.json.JSONObject;

/**
 * Takes the messages PubNub brings on the user's channel: {"id", "from" (the sender's id),
 * "message", "sent"}.
 */
class OneOnOneSubscribeCallback extends Callback {
	final CometserviceOneOnOne cometservice;

	OneOnOneSubscribeCallback(CometserviceOneOnOne cometservice) {
		this.cometservice = cometservice;
	}

	/**
	 * PubNub calls this on its own thread; the message is handled on the main thread.
	 */
	@Override
	public void successCallback(String channel, final Object message) {
		if (!(message instanceof JSONObject)) {
			Logger.error("comet message is not a JSON object: " + message);
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> handle((JSONObject) message));
	}

	void handle(JSONObject message) {
		// optLong yields 0 when "from" is missing, so such a message is looked up as buddy 0.
		long buddyId = message.optLong("from");
		Buddy buddy = Buddy.getBuddyDetails(buddyId);
		if (buddy == null) {
			// The id is passed as a string because the holder also uses it as the fallback name.
			new OneOnOneMessageHolder(message, String.valueOf(buddyId)).fetchBuddy();
		} else {
			// Carries both name and id so the callback need not look the buddy up again.
			translateOrDeliver(message, new BuddyMessageCallback(this, message, buddy.name, buddyId));
		}
	}

	/**
	 * With a translation language chosen the callbacks get the translation; without one, the
	 * message as it came, through the path that also serves a missing network.
	 */
	static void translateOrDeliver(JSONObject message, VolleyAjaxCallbacks callbacks) {
		if (CommonUtils.isTranslationOn()) {
			CommonUtils.translate(message.optString("message"), callbacks);
		} else {
			// Without translation, the callbacks' no-network path is what delivers the
			// untranslated message.
			callbacks.noInternetCallback();
		}
	}

	@Override
	public void errorCallback(String channel, PubnubError error) {
		Logger.error("comet error on " + channel + ": " + error);
	}
}
