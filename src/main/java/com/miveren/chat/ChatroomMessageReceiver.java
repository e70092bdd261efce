/*
 * Refreshes an open ChatroomActivity when a chatroom broadcast arrives. For every broadcast it
 * first clears the session's missed-chatroom-broadcast flag, whatever extra the broadcast carries.
 */
package com.miveren.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solberix.models.ChatroomMessage;
import com.solberix.utils.SessionData;

class ChatroomMessageReceiver extends BroadcastReceiver {

	final ChatroomActivity activity;
	
	ChatroomMessageReceiver(ChatroomActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			SessionData.getInstance().setChatroomBroadcastMissed(false);
			if (intent.hasExtra("NEW_MESSAGE")) {
				// A new message reloads the whole list for this chatroom instead of appending one
				// entry, then scrolls to the last row. With an empty list the selection index
				// passed is -1.
				activity.messageList = ChatroomMessage.getAllMessages(activity.chatroomId);
				activity.messageAdapter.clear();			
				activity.messageAdapter.addAll(activity.messageList);	
				activity.messageListView.setSelection(activity.messageAdapter.getCount() - 1);
			} else if (intent.hasExtra("IMAGE_SENDING")) {	
			} else if (intent.hasExtra("UNSUPPORTED_SMILEY_DOWNLOADED")) {
				activity.messageAdapter.notifyDataSetChanged();		
			} else if (intent.hasExtra("VIDEO_SENDING")) {	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
};
