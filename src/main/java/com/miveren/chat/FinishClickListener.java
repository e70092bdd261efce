/*
 * Click handler that finishes CreateChatroomActivity, discarding whatever was typed into the
 * create-chatroom form.
 */
package com.miveren.chat;

import android.view.View;

class FinishClickListener implements android.view.View.OnClickListener {

	final CreateChatroomActivity activity;
	
	FinishClickListener(CreateChatroomActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
};
