/*
 * Lists the stored chatrooms, refreshing on the room-list and new-message broadcasts while
 * resumed, and starts a join on each tap. A room of type 1 goes through a password dialog that
 * sends its own join request with ChatroomPasswordCallback. Any other room has its unread count
 * cleared and is joined through ChatroomManager, with this fragment as the callback. Both paths
 * show the static progress dialog, which the callbacks dismiss. The chatroom fields hold the room
 * being joined between the tap and the answer.
 */
package com.solberix.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miveren.chat.R;
import com.solberix.adapters.ChatroomListAdapter;
import com.solberix.cc.plugins.ChatroomManager;
import com.solberix.factories.URLFactory;
import com.solberix.heartbeats.HeartbeatChatroom;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Lang;
import com.solberix.models.Chatroom;
import com.solberix.utils.SessionData;

import java.util.ArrayList;

/**
 * The chatrooms tab: the stored rooms with their online counts; a tap joins a room, after asking
 * for its password when it has one.
 */
public class ChatroomsFragment extends Fragment implements CometchatCallbacks {

	/** Shown while a join is under way */
	static ProgressDialog progressDialog;
	Lang language;
	/** 0: joins start from the list and its password dialog */
	int chatroomMode;
	/**
	 * Set by openChatroom and read later by the dialog's click handler, so they always describe
	 * the last tapped room.
	 */
	long chatroomId;
	String chatroomName, chatroomPassword;
	/** A joined room's unread count was reset, so the list shows old counts */
	boolean unreadCountChanged;
	private ChatroomListAdapter adapter;
	private TextView emptyText;
	private BroadcastReceiver refreshReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chatrooms, container, false);
		language = JsonPhp.getInstance().getLang();
		emptyText = (TextView) view.findViewById(R.id.textViewNoChatrooms);
		adapter = new ChatroomListAdapter(getActivity(), new ArrayList());
		ListView list = (ListView) view.findViewById(R.id.List_of_chatrooms);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				openChatroom((Chatroom) adapter.getItem(position));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver on each resume, paired with the unregister in onPause, so broadcasts
		// never update a paused list.
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshChatroomList();
			}
		};
		// The room list came (CHATROOM_HEARTBEAT_UPDATION), or a message that changes an unread count
		IntentFilter filter = new IntentFilter("CHATROOM_HEARTBEAT_UPDATION");
		filter.addAction("EVENT_NEW_MESSAGE_CHATROOM");
		getActivity().registerReceiver(refreshReceiver, filter);
		// Refreshes right away, so changes made while paused show without waiting for a broadcast.
		refreshChatroomList();
		// Started on every resume of the tab.
		HeartbeatChatroom.getInstance().startHeartbeatChatroom();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(refreshReceiver);
		super.onPause();
	}

	void refreshChatroomList() {
		adapter.clear();
		adapter.addAll(Chatroom.getAllChatrooms());
		emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
		// The reloaded list already has the saved counts, so the stale-count flag is cleared.
		unreadCountChanged = false;
	}

	private void openChatroom(Chatroom chatroom) {
		chatroomId = chatroom.chatroomId;
		chatroomName = chatroom.name;
		// Type 1 rooms take the password path and skip both the unread reset and the direct join
		// below.
		if (chatroom.type == 1) {
			askPassword();
			return;
		}
		chatroomPassword = "";
		// The zero count is saved before the join, so it stays reset even if the join fails. The
		// flag makes successCallback reload the list.
		if (chatroom.unreadCount != 0) {
			chatroom.unreadCount = 0;
			chatroom.save();
			unreadCountChanged = true;
		}
		// Kept in the static field so dismissProgress can close it from either callback.
		progressDialog = ProgressDialog.show(getActivity(), null, language.getCore().get41());
		ChatroomManager.joinChatroom(chatroomId, chatroomName, chatroomPassword, chatroomMode, getActivity(), this);
	}

	/** The dialog stays open until the server accepts the password */
	private void askPassword() {
		final EditText passwordInput = new EditText(getActivity());
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setHint(language.getChatrooms().get32());
		// The buttons get null listeners here. A builder listener would always close the dialog,
		// so the positive one is replaced after show.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(chatroomName).setView(passwordInput)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(language.getMobile().get32(), null).show();
		// getButton returns the button only once the dialog is shown, hence this order.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chatroomPassword = passwordInput.getText().toString();
				// Stored in SessionData before the request is sent, so it is already in place when
				// the answer arrives.
				SessionData.getInstance().setCurrentChatroomPassword(chatroomPassword);
				progressDialog = ProgressDialog.show(getActivity(), null, language.getCore().get41());
				// Bypasses ChatroomManager: the room id and password go straight to the join
				// endpoint. The dialog and field go to ChatroomPasswordCallback, which handles the
				// answer.
				VolleyHelper volleyHelper = new VolleyHelper(getActivity(), URLFactory.getJoinChatroomURL(),
						new ChatroomPasswordCallback(ChatroomsFragment.this, passwordInput, dialog));
				volleyHelper.addNameValuePair("currentroom", chatroomId);
				volleyHelper.addNameValuePair("password", chatroomPassword);
				volleyHelper.sendAjax();
			}
		});
	}

	/** The join was answered, whether the room opened or not */
	@Override
	public void successCallback() {
		dismissProgress();
		// Reloads only when a count was reset since the last refresh.
		if (unreadCountChanged) {
			refreshChatroomList();
		}
	}

	/** The join was not answered */
	@Override
	public void failCallback() {
		dismissProgress();
	}

	private static void dismissProgress() {
		// Null-checked and cleared, so a second callback, or a call with no dialog showing, does
		// nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
