/*
 * Confirmation window for starting a call. A positive answer asks the single chat activity to
 * place the call request with the stored message and audio-only flag, while a negative answer only
 * runs the base behaviour.
 */
package com.miveren.chat;

import android.content.Context;

import com.solberix.custom.ConfirmationWindow;

class ConfirmationDialogWindow extends ConfirmationWindow {

	final SingleChatActivity singleChatActivity;
	final String message;
	final boolean audioOnly;
	
	/** Pass in the current activity */
	ConfirmationDialogWindow(SingleChatActivity singleChatActivity, Context context, String title, String text, String message, boolean audioOnly) {
		super(context, title, text);
		this.singleChatActivity = singleChatActivity;
		this.message = message;
		this.audioOnly = audioOnly;
	}

	@Override
	protected void setNegativeResponse() {
		super.setNegativeResponse();
	}

	@Override
	protected void setPositiveResponse() {
		super.setPositiveResponse();
		singleChatActivity.makeCallRequest(message, audioOnly);
	}

}
