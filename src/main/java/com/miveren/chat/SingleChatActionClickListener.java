package com.miveren.chat;

import android.view.View;

class SingleChatActionClickListener implements View.OnClickListener {

	final SingleChatActivity singleChatActivity;
	/** Pass in a reference to the containing activity */
	SingleChatActionClickListener(SingleChatActivity singleChatActivity) {
		this.singleChatActivity = singleChatActivity;
	}
	
	@Override
	public void onClick(View v) {
		// Delegates to the activity's chat action handler.
		singleChatActivity.onChatActionClick();
	}
}
