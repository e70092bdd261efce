package com.miveren.chat;

import android.app.Application;

import com.solberix.helpers.PreferenceHelper;

/**
 * Gives the preference store its context before any screen starts
 */
public class ChatApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		PreferenceHelper.initialize(this);
	}
}
