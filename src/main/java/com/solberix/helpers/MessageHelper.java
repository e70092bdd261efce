package com.solberix.helpers;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.solberix.cc.plugins.PushNotificationsManager;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.factories.URLFactory;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.models.Buddy;
import com.solberix.models.Chatroom;
import com.solberix.models.ChatroomMessage;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores the messages that arrive, by heartbeat or comet, in the shape the server sends them:
 * {"id", "from" (one-on-one: the sender's id; chatroom: the sender's name), "fromid" (chatroom),
 * "chatroomid" (chatroom), "message", "sent"}. A picture's message is an img tag with its address;
 * the picture is downloaded.
 */
public class MessageHelper {

	private static final Pattern IMAGE = Pattern.compile("^<img src=\"(https?://[^\"]+)\"\\s*/?>$");

	private static MessageHelper instance;

	public static synchronized MessageHelper getInstance() {
		if (instance == null) {
			instance = new MessageHelper();
		}
		return instance;
	}

	/**
	 * Stores a message the buddy sent and counts it as unread. A message already stored (heartbeat
	 * and comet may both bring it) or from someone not on the buddy list is dropped.
	 */
	public synchronized void handleOneOnOneMessage(Buddy buddy, JSONObject json) {
		try {
			if (buddy == null) {
				Logger.error("message from a user not on the buddy list: " + json);
				return;
			}
			long remoteId = json.getLong("id");
			if (OneOnOneMessage.findByRemoteId(remoteId, buddy.buddyId) != null) {
				return;
			}
			String imageUrl = imageUrl(json.getString("message"));
			OneOnOneMessage message = new OneOnOneMessage(remoteId, buddy.buddyId, SessionData.getInstance().getId(),
					json.getString("message"), json.optLong("sent", System.currentTimeMillis()), 0, 0,
					imageUrl == null ? "10" : "7", imageUrl, 1);
			message.save();
			buddy.unreadCount++;
			buddy.save();
			if (imageUrl != null) {
				LocalStorageFactory.saveIncomingImage(imageUrl, false, false, String.valueOf(message.id), null);
			}
			Intent intent = new Intent("ONE_ON_ONE_HEARTBEAT_UPDATAION");
			intent.putExtra("REFRESH_FULL_BUDDY_LIST_FRAGMENT", 1);
			PreferenceHelper.getContext().sendBroadcast(intent);
			SessionData.getInstance().setBuddyListBroadcastMissed(true);
			SessionData.getInstance().setOneToOneBroadCastMissed(true);
			PushNotificationsManager.notifyMessage(false, buddy.name, message.message);
		} catch (JSONException e) {
			Logger.error("bad one-on-one message " + json);
		}
	}

	/**
	 * Stores a chatroom message and counts another user's as unread; the room's screen clears the
	 * count when it leaves the front (ChatroomActivity.onPause), as the chat screen does a buddy's.
	 */
	public synchronized void handleChatroomMessage(JSONObject json) {
		try {
			SessionData sessionData = SessionData.getInstance();
			long chatroomId = json.optLong("chatroomid", sessionData.getCurrentChatroom());
			long remoteId = json.getLong("id");
			if (ChatroomMessage.findByRemoteId(remoteId, chatroomId) != null) {
				return;
			}
			long fromId = json.getLong("fromid");
			String imageUrl = imageUrl(json.getString("message"));
			ChatroomMessage message = new ChatroomMessage(remoteId, chatroomId, fromId, json.getString("from"),
					json.getString("message"), json.optLong("sent", System.currentTimeMillis()),
					fromId == sessionData.getId() ? 1 : 0, imageUrl == null ? "10" : "7", imageUrl);
			message.save();
			Chatroom chatroom = Chatroom.getChatroomDetails(chatroomId);
			if (chatroom != null && message.self == 0) {
				chatroom.unreadCount++;
				chatroom.save();
			}
			if (imageUrl != null) {
				LocalStorageFactory.saveIncomingImage(imageUrl, true, false, String.valueOf(message.id), null);
			}
			sessionData.setChatroomBroadcastMissed(true);
			if (message.self == 0) {
				PushNotificationsManager.notifyMessage(true, message.from, message.message);
			}
		} catch (JSONException e) {
			Logger.error("bad chatroom message " + json);
		}
	}

	/**
	 * @return the address of the picture a message's text shows, or null when it is no picture
	 */
	private static String imageUrl(String text) {
		Matcher matcher = IMAGE.matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * Asks the server for a user's details and stores them as a buddy; callbacks hear whether that
	 * worked.
	 */
	public void addBuddy(long buddyId, CometchatCallbacks callbacks) {
		Context context = PreferenceHelper.getContext();
		HashMap map = new HashMap();
		map.put("basedata", SessionData.getInstance().getBaseData());
		map.put("id", String.valueOf(buddyId));
		CallbacksForwarder forwarder = new CallbacksForwarder(new CallbacksHolder(callbacks));
		VolleyHelper.getQueueInstance(context).add(new MapStringRequest(this, Request.Method.POST,
				URLFactory.getAddBuddyURL(), new BuddyAddResponseListener(this, map, context, forwarder),
				new BuddyAddErrorListener(this, map, forwarder), map));
	}
}
