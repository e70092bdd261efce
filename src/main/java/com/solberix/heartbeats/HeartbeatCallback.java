/*
 * Carries one beat's Heartbeat and generation. Each of the three outcomes ends in scheduleNext, so
 * polling goes on after errors and lost connections, while the generation check there stops a
 * stale answer from scheduling another beat.
 */
package com.solberix.heartbeats;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to one beat: processed when it is a JSON object, and in every case the next beat is
 * scheduled.
 */
class HeartbeatCallback implements VolleyAjaxCallbacks {
	final Heartbeat heartbeat;
	final int generation;

	HeartbeatCallback(Heartbeat heartbeat, int generation) {
		this.heartbeat = heartbeat;
		this.generation = generation;
	}

	@Override
	public void successCallback(String response) {
		try {
			// A stale answer is still processed; only the scheduling checks the generation.
			heartbeat.process(new JSONObject(response));
		} catch (JSONException e) {
			// A JSONException thrown inside process, such as a missing key, also lands here and is
			// logged the same way.
			Logger.error("heartbeat answer is not JSON: " + response);
		}
		heartbeat.scheduleNext(generation);
	}

	@Override
	public void noInternetCallback() {
		heartbeat.scheduleNext(generation);
	}

	@Override
	public void failCallback(String response) {
		heartbeat.scheduleNext(generation);
	}
}
