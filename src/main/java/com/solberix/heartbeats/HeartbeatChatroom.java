/*
 * A single shared instance polls for the chatroom list and room messages. On every beat addParams
 * reads the current room from SessionData, and process stores what the answer holds. The room list
 * is stored only when its JSON text differs from the last one stored, and stored rooms missing
 * from it are deleted. Message ids raise lastMessageId, so the next beat asks only for newer
 * messages.
 */
package com.solberix.heartbeats;

import android.content.Intent;

import com.solberix.cc.plugins.ChatroomManager;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.keys.JsonParsingKeys;
import com.solberix.models.Chatroom;
import com.solberix.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Polls for the chatroom list and the messages of the joined room; a changed list is announced
 * (CHATROOM_HEARTBEAT_UPDATION).
 *
 * Sends: currentroom (0 for none), timestamp (the id of the newest message received from that
 * room). Answer: {"chatrooms": [{"id", "name", "online", "type", "i", "s"}], "messages": [{"id",
 * "fromid", "from", "message", "sent"}], "s": "KICKED" / "BANNED" / "INVALID_CHATROOM" when the
 * user is out of the joined room}, each part optional.
 */
public class HeartbeatChatroom extends Heartbeat {

	private static HeartbeatChatroom instance;

	private long chatroomId;
	private long lastMessageId;
	/** The room list as last received, to tell when it changed. */
	private String chatroomList;

	public static synchronized HeartbeatChatroom getInstance() {
		if (instance == null) {
			instance = new HeartbeatChatroom();
		}
		return instance;
	}

	/**
	 * Starts afresh: the room list and the joined room's messages are asked for again.
	 */
	public void startHeartbeatChatroom() {
		// A chatroomId of 0 makes the next addParams treat any joined room as a change and reset
		// lastMessageId; a null chatroomList forces the next list to be stored.
		chatroomId = 0;
		chatroomList = null;
		start();
	}

	public void stopHeartbeatChatroom() {
		stop();
	}

	@Override
	String getURL() {
		return URLFactory.getHeartbeatChatroomURL();
	}

	@Override
	void addParams(VolleyHelper volleyHelper) {
		long current = SessionData.getInstance().getCurrentChatroom();
		// Example: the room was 5 with lastMessageId 120 and the user joins 7; chatroomId becomes
		// 7 and timestamp 0 is sent, so all of room 7's messages come.
		if (current != chatroomId) {
			chatroomId = current;
			lastMessageId = 0;
		}
		volleyHelper.addNameValuePair("currentroom", chatroomId);
		volleyHelper.addNameValuePair("timestamp", lastMessageId);
	}

	@Override
	void process(JSONObject reply) throws JSONException {
		JSONArray chatrooms = reply.optJSONArray("chatrooms");
		// The whole array's text is compared, so the same rooms in a new order also count as a
		// change.
		if (chatrooms != null && !chatrooms.toString().equals(chatroomList)) {
			Set<Long> ids = new HashSet<>();
			for (int i = 0; i < chatrooms.length(); i++) {
				Chatroom.insertChatroom(chatrooms.getJSONObject(i));
				// A missing id throws here and ends process before chatroomList is saved, so the
				// same list is handled again on the next answer.
				ids.add(chatrooms.getJSONObject(i).getLong(JsonParsingKeys.ID));
			}
			// Runs only after all inserts; a room absent from the answer is deleted, so an empty
			// array deletes every stored room.
			for (Chatroom chatroom : Chatroom.getAllChatrooms()) {
				if (!ids.contains(chatroom.chatroomId)) {
					Chatroom.deleteById(chatroom.chatroomId);
				}
			}
			// Saved only once storing, deleting and reading ids have all succeeded.
			chatroomList = chatrooms.toString();
			PreferenceHelper.getContext().sendBroadcast(new Intent("CHATROOM_HEARTBEAT_UPDATION"));
		}
		JSONArray messages = reply.optJSONArray("messages");
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			// Math.max keeps the newest id whatever order the array is in.
			lastMessageId = Math.max(lastMessageId, message.getLong(JsonParsingKeys.ID));
			// The "from" value is the sender's name; a null buddy marks the message as a chatroom
			// message for delivery.
			new HeartbeatMessageCallback(message, message.getString("from"), null).start();
		}
		if (reply.has("s")) {
			// The "s" value is passed on as it came.
			ChatroomManager.removedFromChatroom(reply.getString("s"));
		}
	}
}
