/*
 * Ties every screen that extends it into one shared away-status timer.
 */
package com.solberix.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens; the support action bar comes from AppCompatActivity. When no screen
 * of the app has been in front for AWAY_DELAY, the user's status becomes away: a screen that goes
 * behind schedules it, the next one in front (if any) cancels it.
 */
public class SuperActivity extends AppCompatActivity {

	static final long AWAY_DELAY = 60000;

	/**
	 * These are static, so one screen's resume cancels what another screen's pause posted. The
	 * task runs on the main thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final Runnable awayStatusTask = new AwayStatusTask();

	@Override
	protected void onResume() {
		super.onResume();
		// Removes every pending post of the task, even several from repeated pauses.
		handler.removeCallbacks(awayStatusTask);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.postDelayed(awayStatusTask, AWAY_DELAY);
	}
}
