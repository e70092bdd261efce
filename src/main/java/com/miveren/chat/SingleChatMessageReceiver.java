package com.miveren.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

/**
 * Updates the open one-on-one chat for message, smiley and video broadcasts.
 */
class SingleChatMessageReceiver extends BroadcastReceiver {
	
	final SingleChatActivity singleChatActivity;
	/** Pass in the single chat activity in order to change the chat list */
	SingleChatMessageReceiver(SingleChatActivity singleChatActivity) {
		this.singleChatActivity = singleChatActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			/** Reset the check for one on one broadcast */
			SessionData.getInstance().setOneToOneBroadCastMissed(false);
			if(intent.hasExtra("NEW_MESSAGE")) {
				/** Fetch all the messages in the messages table and replace the list */
				singleChatActivity.messages = OneOnOneMessage.getAllMessages(singleChatActivity.sessionData.getId(), singleChatActivity.buddyId);
				singleChatActivity.chatAdapter.clear();
				singleChatActivity.chatAdapter.addAll(singleChatActivity.messages);
				singleChatActivity.chatAdapter.notifyDataSetChanged();
				// Scrolls to the last message; an empty list gives a selection of -1.
				singleChatActivity.messageListView.setSelection(singleChatActivity.chatAdapter.getCount() - 1);
			}
			/** Nothing to do while an image is being sent */
			else if(intent.hasExtra("IMAGE_SENDING")) {
			}
			/** If the action was for unsupported smiley that was downloaded */
			else if(intent.hasExtra("UNSUPPORTED_SMILEY_DOWNLOADED")) {
				/** Update the UI with the new unsupported smiley */
				singleChatActivity.chatAdapter.notifyDataSetChanged();
				Logger.error("broadcast for image is received");
			}
			/** If a video is sent */
			else if(intent.hasExtra("VIDEO_SENDING")) {
				// Local message with remote id 0 and the current time; the file name comes from
				// the "name" extra.
				OneOnOneMessage oneOnOneMessage = new OneOnOneMessage(0L, singleChatActivity.sessionData.getId(), singleChatActivity.buddyId, intent.getStringExtra("name"), System.currentTimeMillis(), 1, 1, "6", "", 0);
				/** Add the video message to the chat */
				singleChatActivity.sendOneOnOneMessage(oneOnOneMessage);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
