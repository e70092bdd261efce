package com.miveren.chat;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Opens the soft keyboard for the given layout on click.
 */
class KeyboardShowClickListener implements View.OnClickListener {

	final RelativeLayout layout;
	final SingleChatActivity singleChatActivity;
	/** Pass in the reference for the layout where the keyboard is required */
	KeyboardShowClickListener(SingleChatActivity singleChatActivity, RelativeLayout layout) {
		this.singleChatActivity = singleChatActivity;
		this.layout = layout;
	}
	
	@Override
	public void onClick(View v) {
		singleChatActivity.keyboardHelper.showKeyboard(layout);
	}

}
