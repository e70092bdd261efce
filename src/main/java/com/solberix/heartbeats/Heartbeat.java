/*
 * Repeats one request for its subclasses, which supply the URL, the parameters and the handling of
 * each answer. start posts beat; beat sends a request whose HeartbeatCallback calls scheduleNext
 * with the generation captured when it was sent, and scheduleNext posts the next beat INTERVAL
 * later. Everything is posted through one main-looper Handler, so running, generation and the
 * subclass fields are touched only on the main thread.
 */
package com.solberix.heartbeats;

import android.os.Handler;
import android.os.Looper;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the server on the main thread: a beat is sent INTERVAL after the answer to the previous
 * one, so no two are in flight.
 */
abstract class Heartbeat {

	/**
	 * Milliseconds from one answer to the next beat.
	 */
	static final long INTERVAL = 3000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable beat = this::beat;
	private boolean running;
	/** Tells the answers of an earlier start from those of the current one. */
	private int generation;

	/**
	 * Beats now and then on; when already running, the next beat comes now, and the answer to a
	 * beat in flight is not followed by another.
	 */
	void start() {
		handler.removeCallbacks(beat);
		running = true;
		// Raising the generation makes answers to beats sent before this start fail the check in
		// scheduleNext, so a restart never leaves two chains; for example, a beat sent under 1 is
		// answered after start raised it to 2, and scheduleNext(1) does nothing.
		generation++;
		handler.post(beat);
	}

	void stop() {
		running = false;
		handler.removeCallbacks(beat);
	}

	void scheduleNext(int generation) {
		// stop clears running and a restart changes generation; either one ends the chain that
		// sent this answer.
		if (running && generation == this.generation) {
			handler.postDelayed(beat, INTERVAL);
		}
	}

	private void beat() {
		// The generation is read when the request is built, tying its answer to the start that was
		// current then.
		VolleyHelper volleyHelper = new VolleyHelper(PreferenceHelper.getContext(), getURL(),
				new HeartbeatCallback(this, generation));
		addParams(volleyHelper);
		volleyHelper.sendAjax();
	}

	abstract String getURL();

	abstract void addParams(VolleyHelper volleyHelper);

	abstract void process(JSONObject reply) throws JSONException;
}
