package com.miveren.chat;

import android.content.Intent;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;
import com.solberix.videochat.OutgoingCallActivity;

class OutgoingCallCallbacks implements VolleyAjaxCallbacks {
	
	final SingleChatActivity singleChatActivity;
	final String roomName;
	final boolean audioOnly;
	/** Pass in the values for the final and other variables which cannot be referenced from the parent class */
	OutgoingCallCallbacks(SingleChatActivity singleChatActivity, String roomName, boolean audioOnly) {
		this.singleChatActivity = singleChatActivity;
		this.roomName = roomName;
		this.audioOnly = audioOnly;
	}

	@Override
	public void successCallback(String response) {
		try {
				/** Load the outgoing caller activity with the respective name */
				Intent intent = new Intent(singleChatActivity, OutgoingCallActivity.class);
				// Drops the first character of the room name; an empty name makes substring throw,
				// which the catch only logs.
				intent.putExtra("ROOM_NAME", roomName.substring(1));
				intent.putExtra("CALLER_ID", String.valueOf(singleChatActivity.buddyId));
				intent.putExtra("AUDIO_ONLY_CALL", audioOnly);
				singleChatActivity.startActivity(intent);
		} catch (Exception e) {
			/** If an exception is encountered, print its stack trace */
			e.printStackTrace();
		}
	}

	@Override
	public void failCallback(String response) {
		
	}

	@Override
	public void noInternetCallback() {
		Logger.error("404 AV Chat");
	}
	
}
