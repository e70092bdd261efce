/*
 * Forwards every click on the view it is attached to, to the chatroom's action handler.
 */
package com.miveren.chat;

import android.view.View;

class ChatroomClickListener implements View.OnClickListener {

	final ChatroomActivity chatroom;
	ChatroomClickListener(ChatroomActivity chatroom) {
		this.chatroom = chatroom;
	}
	@Override
	public void onClick(View v) {
		chatroom.onChatroomActionClick();
	}
	
}
