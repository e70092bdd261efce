/*
 * Sends error text to the Android log; a null message logs as null.
 */
package com.solberix.utils;

import android.util.Log;

/**
 * One log tag for the whole app.
 */
public class Logger {

	private static final String TAG = "chat";

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
