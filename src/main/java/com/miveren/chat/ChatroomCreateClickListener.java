/*
 * Checks the create-chatroom form on click and stores the trimmed name, password and type on the
 * activity's fields. When the checks pass, it hands those values to validateandCreateChatroom.
 */
package com.miveren.chat;

import android.view.View;

class ChatroomCreateClickListener implements android.view.View.OnClickListener {

	final CreateChatroomActivity activity;
	
	ChatroomCreateClickListener(CreateChatroomActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onClick(View v) {			
		activity.chatroomName = activity.nameField.getText().toString().trim();
		activity.chatroomPassword = activity.passwordField.getText().toString().trim();
		// The type is the spinner position written as a string. Position 1 is the only type that
		// needs a non-empty password; every other position passes the password through even when
		// it is empty.
		activity.chatroomType = String.valueOf(activity.typeSpinner.getSelectedItemPosition());
		if (!activity.chatroomName.isEmpty()) {			
			if (activity.chatroomType.equals(String.valueOf(1))) {			
				if(!activity.chatroomPassword.isEmpty()) {
					activity.validateandCreateChatroom(activity.chatroomName, activity.chatroomPassword, activity.chatroomType);
				} else {
					activity.passwordField.setText("");
					activity.passwordField.setError(activity.chatroomLang.get26());
				}
			} else { 				
				activity.validateandCreateChatroom(activity.chatroomName, activity.chatroomPassword, activity.chatroomType);										
			}
		} else {
			activity.nameField.setText("");
			activity.nameField.setError(activity.chatroomLang.get50());
		}
	}
};
