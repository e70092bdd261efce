/*
 * Receives chatroom messages from PubNub and drops anything that is not a JSON object. Each
 * remaining message is handed, on the main thread, to the shared translate-or-deliver step. The
 * sender's name is taken from the message's own "from" field, and errors are only logged.
 */
package com.solberix.cc.transports;

import android.os.Handler;
import android.os.Looper;

import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;
import com.solberix.utils.Logger;

import org.json.JSONObject;

/**
 * Takes the messages PubNub brings on the joined chatroom's channel: {"id", "chatroomid", "fromid",
 * "from" (the sender's name), "message", "sent"}.
 */
class ChatroomSubscribeCallback extends Callback {
	final CometserviceChatroom cometservice;

	ChatroomSubscribeCallback(CometserviceChatroom cometservice) {
		this.cometservice = cometservice;
	}

	@Override
	public void successCallback(String channel, final Object message) {
		if (!(message instanceof JSONObject)) {
			Logger.error("comet message is not a JSON object: " + message);
			return;
		}
		// PubNub calls this on its own thread; the message is handled on the main thread.
		new Handler(Looper.getMainLooper()).post(() -> handle((JSONObject) message));
	}

	void handle(JSONObject message) {
		// Unlike the one-on-one path, no buddy lookup is needed, since the sender's name arrives
		// inside the message.
		OneOnOneSubscribeCallback.translateOrDeliver(message,
				new ChatroomMessageCallback(this, message, message.optString("from")));
	}

	@Override
	public void errorCallback(String channel, PubnubError error) {
		// Logged only; the subscription is not retried or ended here.
		Logger.error("comet error on " + channel + ": " + error);
	}
}
