/*
 * Handles the server reply to a create-chatroom request made from CreateChatroomActivity. When the
 * reply holds a usable id, it opens that chatroom and finishes the creating activity. On a zero
 * id, a failure or no connection, it shows a message and dismisses the activity's progress dialog
 * instead. That dialog must already be showing whenever any of these callbacks runs.
 */
package com.miveren.chat;

import android.widget.Toast;

import com.solberix.cc.plugins.ChatroomManager;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;
import com.solberix.utils.StaticMembers;

import org.json.JSONObject;

class ChatroomCreateCallback implements VolleyAjaxCallbacks {

	final CreateChatroomActivity activity;
	final String chatroomName;
	
	ChatroomCreateCallback(final CreateChatroomActivity activity, final String chatroomName) {
		this.activity = activity;
		this.chatroomName = chatroomName;
	}
	

	@Override
	public void successCallback(String response) {
		// Two reply forms are accepted, and 0 marks failure: a JSON object such as {"id":42} gives
		// 42, and a bare number such as "42" also gives 42.
		long currentChatroomID = 0;
		try {
			currentChatroomID = new JSONObject(response).getLong("id");
		} catch (Exception e) {
			try {
				currentChatroomID = Long.parseLong(response);
			} catch (NumberFormatException nfe) {
				// A reply that is neither JSON nor a number leaves the id at 0.
			}
		}
		
		if (currentChatroomID == 0) {
			Toast.makeText(activity.getApplicationContext(), activity.chatroomLang.get38(), Toast.LENGTH_SHORT).show();
			activity.progressDialog.dismiss();
		} else {
			try {
				// The dialog is dismissed and dropped before the chatroom screen starts, and then
				// the create form is finished, so it is not left on the back stack.
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
				ChatroomManager.startChatroomActivity(currentChatroomID, chatroomName, activity.getApplicationContext());
				activity.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void noInternetCallback() {
		Toast.makeText(activity.getApplicationContext(),
				StaticMembers.PLEASE_CHECK_YOUR_INTERNET,
				Toast.LENGTH_SHORT).show();
		activity.progressDialog.dismiss();
		activity.progressDialog = null;
	}

	/**
	 * The progress dialog is dismissed on failure.
	 */
	@Override
	public void failCallback(String response) {
		Logger.error("404 in createchatroom");
		Toast.makeText(activity.getApplicationContext(), activity.chatroomLang.get38(), Toast.LENGTH_SHORT).show();
		activity.progressDialog.dismiss();
		activity.progressDialog = null;
	}
};
