package com.miveren.chat;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solberix.adapters.ChatroomMessageAdapter;
import com.solberix.cc.plugins.ChatroomManager;
import com.solberix.custom.CustomChatActivity;
import com.solberix.emoji.custom.EmojiKeyboard;
import com.solberix.factories.URLFactory;
import com.solberix.heartbeats.HeartbeatChatroom;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Lang;
import com.solberix.models.Chatroom;
import com.solberix.models.ChatroomMessage;
import com.solberix.utils.SessionData;

import java.util.ArrayList;
import java.util.List;

/**
 * A chatroom (extras CHATROOM_ID, CHATROOM_NAME): the stored messages and sending text with
 * smileys; new messages come by the EVENT_NEW_MESSAGE_CHATROOM broadcast. The menu invites users
 * and leaves the room.
 */
public class ChatroomActivity extends CustomChatActivity {

	long chatroomId;
	String chatroomName;
	Lang lang;
	List messageList;
	ChatroomMessageAdapter messageAdapter;
	ListView messageListView;
	EmojiKeyboard keyboard;
	EditText messageField;
	private ChatroomMessageReceiver messageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		chatroomId = getIntent().getLongExtra("CHATROOM_ID", 0);
		chatroomName = getIntent().getStringExtra("CHATROOM_NAME");
		getSupportActionBar().setTitle(chatroomName);
		lang = JsonPhp.getInstance().getLang();
		messageAdapter = new ChatroomMessageAdapter(this, new ArrayList());
		messageListView = (ListView) findViewById(R.id.listViewChatMessages);
		messageListView.setAdapter(messageAdapter);
		messageField = (EditText) findViewById(R.id.editTextChatMessage);
		keyboard = new EmojiKeyboard(messageField);
		findViewById(R.id.buttonSendSmiley).setOnClickListener(
				new KeyboardShowListener(this, (RelativeLayout) findViewById(R.id.footer_for_emoticons)));
		findViewById(R.id.buttonSendMessage).setOnClickListener(new ChatroomClickListener(this));
		HeartbeatChatroom.getInstance().startHeartbeatChatroom();
	}

	@Override
	protected void onResume() {
		super.onResume();
		messageReceiver = new ChatroomMessageReceiver(this);
		registerReceiver(messageReceiver, new IntentFilter("EVENT_NEW_MESSAGE_CHATROOM"));
		// Loads the stored messages, with any that came while the room was not in front
		messageReceiver.onReceive(this, new Intent().putExtra("NEW_MESSAGE", 1));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(messageReceiver);
		// The messages shown here count as read
		Chatroom chatroom = Chatroom.getChatroomDetails(chatroomId);
		if (chatroom != null) {
			chatroom.unreadCount = 0;
			chatroom.save();
		}
		super.onPause();
	}

	/** The send button: posts the typed text to the room; ChatroomSendCallback shows it once sent */
	void onChatroomActionClick() {
		String text = messageField.getText().toString();
		if (text.trim().isEmpty()) {
			Toast.makeText(this, lang.getMobile().get71(), Toast.LENGTH_SHORT).show();
			return;
		}
		ChatroomMessage message = new ChatroomMessage(0L, chatroomId, SessionData.getInstance().getId(), "", text,
				System.currentTimeMillis(), 1, "10", "");
		VolleyHelper helper = new VolleyHelper(this, URLFactory.getSendChatroomMessageURL(),
				new ChatroomSendCallback(this, message));
		helper.addNameValuePair("currentroom", chatroomId);
		helper.addNameValuePair("message", text);
		helper.sendAjax();
		messageField.setText("");
	}

	/** Stores a message that was sent and adds it to the room, unless the heartbeat brought it first */
	void onMessageSent(ChatroomMessage message) {
		if (ChatroomMessage.findByRemoteId(message.remoteId, chatroomId) != null) {
			return;
		}
		message.save();
		messageList.add(message);
		messageAdapter.add(message);
		messageListView.setSelection(messageAdapter.getCount() - 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chatroom_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.custom_action_invite_users) {
			startActivity(new Intent(this, InviteUserActivity.class).putExtra("CHATROOM_ID", chatroomId)
					.putExtra("CHATROOM_NAME", chatroomName));
		} else if (id == R.id.custom_action_leave_chatroom) {
			ChatroomManager.leaveChatroom(chatroomId, "1");
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
