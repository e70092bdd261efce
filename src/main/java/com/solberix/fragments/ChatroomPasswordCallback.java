/*
 * Handles the server's answer to a chatroom password check, where the status string picks one of
 * four paths. A wrong password clears the input, shows an error and empties the stored session
 * password. A ban shows a toast and closes the password dialog unless chatroomMode is 1. An
 * unknown room shows a toast. Any other status closes the dialog, resets the room's unread count
 * and joins the room through ChatroomManager. The static ChatroomsFragment.progressDialog is
 * dismissed on the wrong-password, ban, unknown-room, exception and failure paths, and only when
 * it is non-null.
 */
package com.solberix.fragments;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.solberix.cc.plugins.ChatroomManager;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.models.Chatroom;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

import org.json.JSONObject;

class ChatroomPasswordCallback implements VolleyAjaxCallbacks {
	/**
	 * callback performed on password entered Dialog box Outer class instance
	 */
	final ChatroomsFragment fragment;
	/**
	 * password input field
	 */
	final EditText passwordInput;
	/**
	 * password dialog
	 */
	final AlertDialog dialog;

	/**
	 * Constructor
	 * 
	 * @param chatroomsFragment
	 * @param passwordInput
	 * @param dialog
	 */
	ChatroomPasswordCallback(ChatroomsFragment chatroomsFragment, EditText passwordInput, AlertDialog dialog) {
		this.fragment = chatroomsFragment;
		this.passwordInput = passwordInput;
		this.dialog = dialog;
	}

	@Override
	public void successCallback(String rawResponse) {
		try {
			JSONObject rtresponse = new JSONObject(rawResponse);
			// The status code is read from key "s"; a missing key or malformed JSON throws and
			// lands in the catch, which closes the progress dialog.
			String response = rtresponse.getString("s");
			// The status values are compared exactly, so any unlisted value, including an empty
			// string, takes the join path.
			if (response.equals("INVALID_PASSWORD")) {
				passwordInput.setText("");
				passwordInput.setError(fragment.language.getChatrooms().get23());
				SessionData.getInstance().setCurrentChatroomPassword("");
				if (ChatroomsFragment.progressDialog != null) {
					ChatroomsFragment.progressDialog.dismiss();
				}
			} else if (response.equals("BANNED")) {
				// In mode 1 a ban shows no toast and leaves the password dialog open; only the
				// progress dialog closes.
				if (fragment.chatroomMode != 1) {
					Toast.makeText(PreferenceHelper.getContext(), fragment.language.getChatrooms().get37(),
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				if (ChatroomsFragment.progressDialog != null) {
					ChatroomsFragment.progressDialog.dismiss();
				}
			} else if (response.equals("INVALID_CHATROOM")) {
				Toast.makeText(PreferenceHelper.getContext(), JsonPhp.getInstance().getLang().getChatrooms().get55(),
						Toast.LENGTH_SHORT).show();
				if (ChatroomsFragment.progressDialog != null) {
					ChatroomsFragment.progressDialog.dismiss();
				}
			} else {
				dialog.dismiss();
				Chatroom chatroom = Chatroom.getChatroomDetails(Long.valueOf(fragment.chatroomId));
				// The count is saved only when it is nonzero, and unreadCountChanged records the
				// change on the fragment.
				if (chatroom.unreadCount != 0) {
					chatroom.unreadCount = 0;
					chatroom.save();
					fragment.unreadCountChanged = true;
				}
				// Joins with the fragment's stored id, name and password fields and passes this
				// callback to ChatroomJoinCallback.
				ChatroomManager.joinChatroom(fragment.chatroomId, fragment.chatroomName, fragment.chatroomPassword, 0,
						fragment.getActivity(), new ChatroomJoinCallback(this));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (ChatroomsFragment.progressDialog != null) {
				ChatroomsFragment.progressDialog.dismiss();
			}
		}
	}

	@Override
	public void noInternetCallback() {
		{
			Logger.error("No internet at checkpassword");
			// No connection shows a toast but leaves the password and progress dialogs open.
			Toast.makeText(fragment.getActivity(), fragment.language.getMobile().get24(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void failCallback(String rawResponse) {
		// Failure closes only the progress dialog; the password dialog stays open.
		if (ChatroomsFragment.progressDialog != null) {
			ChatroomsFragment.progressDialog.dismiss();
		}
	}
}
