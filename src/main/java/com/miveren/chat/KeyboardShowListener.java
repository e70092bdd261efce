/*
 * Click handler that asks the ChatroomActivity's keyboard helper to show the keyboard, passing
 * along the RelativeLayout given at construction.
 */
package com.miveren.chat;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

class KeyboardShowListener implements OnClickListener {

	final ChatroomActivity activity;
	final RelativeLayout llm;
	
	KeyboardShowListener(ChatroomActivity activity, RelativeLayout llm) {
		this.activity = activity;
		this.llm = llm;
	}

	/***
	 * When clicked calls for keyboard shown process 
	 */
	@Override
	public void onClick(View v) {
		activity.keyboard.showKeyboard(llm);
	}
};
