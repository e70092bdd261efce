/*
 * Forwards a join answer to the fragment held by the password callback, so the fragment's progress
 * handling also runs for password joins.
 */
package com.solberix.fragments;

import com.solberix.interfaces.CometchatCallbacks;

/**
 * Ends a join that started from the password dialog: the fragment takes the answer.
 */
class ChatroomJoinCallback implements CometchatCallbacks {
	final ChatroomPasswordCallback passwordCallback;

	ChatroomJoinCallback(ChatroomPasswordCallback passwordCallback) {
		this.passwordCallback = passwordCallback;
	}

	@Override
	public void successCallback() {
		passwordCallback.fragment.successCallback();
	}

	@Override
	public void failCallback() {
		passwordCallback.fragment.failCallback();
	}
}
