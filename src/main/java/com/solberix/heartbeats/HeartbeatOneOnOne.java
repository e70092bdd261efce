/*
 * A single shared instance polls for the user's own details, the buddy list, one-on-one messages
 * and announcements. process works through them in that order, so messages are checked against a
 * buddy list that is already stored. lastMessageId tracks the newest message id, and
 * userInfoReceived stops the initialize flag once the details arrive. buddyList text skips an
 * unchanged list, and cometChannel keeps comet from being started twice on one channel.
 */
package com.solberix.heartbeats;

import android.content.Intent;

import com.solberix.cc.plugins.PushNotificationsManager;
import com.solberix.cc.transports.CometserviceOneOnOne;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.models.Announcement;
import com.solberix.models.Buddy;
import com.solberix.keys.JsonParsingKeys;
import com.solberix.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Polls for the buddy list, the one-on-one messages sent to the user and the announcements. The
 * first answer also holds the user's own details, and with comet on, starts comet on the user's
 * channel.
 *
 * Sends: timestamp (the id of the newest message received), initialize=1 until the user's
 * details came. Answer: {"userinfo": {"id", "n", "a", "cometid"}, "buddylist": [{"id",
 * "n", "a", "l", "s", "m"}], "messages": [{"id", "from", "message", "sent"}], "announcements":
 * [{"id", "m", "t"}]}, each part optional.
 */
public class HeartbeatOneOnOne extends Heartbeat {

	private static HeartbeatOneOnOne instance;

	private long lastMessageId;
	private boolean userInfoReceived;
	/** The buddy list as last received, to tell when it changed. */
	private String buddyList;
	/** The channel comet was started on. */
	private String cometChannel;

	public static synchronized HeartbeatOneOnOne getInstance() {
		if (instance == null) {
			instance = new HeartbeatOneOnOne();
		}
		return instance;
	}

	/**
	 * Starts afresh: the user's details, the buddy list and every message are asked for again
	 * (messages stored before are not stored twice).
	 */
	public void startHeartbeatOneOnOne() {
		// The first beat after this sends initialize=1 and timestamp 0.
		userInfoReceived = false;
		lastMessageId = 0;
		buddyList = null;
		start();
	}

	public void stopHeartbeatOneOnOne() {
		stop();
		// Cleared so that after a restart the next userinfo starts comet again, even on the same
		// channel.
		cometChannel = null;
	}

	/**
	 * The next answer's buddy list is stored and announced even when it did not change.
	 */
	public void refreshBuddyList() {
		// Takes effect at the next answer that holds a buddylist; no beat is sent early.
		buddyList = null;
	}

	@Override
	String getURL() {
		return URLFactory.getHeartbeatOneOnOneURL();
	}

	@Override
	void addParams(VolleyHelper volleyHelper) {
		volleyHelper.addNameValuePair("timestamp", lastMessageId);
		if (!userInfoReceived) {
			volleyHelper.addNameValuePair("initialize", "1");
		}
	}

	@Override
	void process(JSONObject reply) throws JSONException {
		SessionData sessionData = SessionData.getInstance();
		JSONObject userInfo = reply.optJSONObject("userinfo");
		if (userInfo != null) {
			sessionData.setId(userInfo.getLong(JsonParsingKeys.ID));
			sessionData.setName(userInfo.getString(JsonParsingKeys.NAME));
			// optString gives "" when the avatar key is missing, while a missing id, name or
			// cometid throws.
			sessionData.setAvatarLink(userInfo.optString(JsonParsingKeys.AVATAR_LINK));
			sessionData.setUserInfoHeartBeatFlag("1");
			userInfoReceived = true;
			String channel = userInfo.getString("cometid");
			// The subscription runs on every answer with userinfo, but comet starts only when
			// USECOMET is "1" and the channel is new.
			PushNotificationsManager.subscribe(false, channel);
			if ("1".equals(JsonPhp.getInstance().getConfig().getUSECOMET()) && !channel.equals(cometChannel)) {
				cometChannel = channel;
				CometserviceOneOnOne.getInstance().startCometService(channel);
			}
		}
		JSONArray buddies = reply.optJSONArray("buddylist");
		// The same text comparison as for chatrooms: an unchanged list is neither stored nor
		// announced.
		if (buddies != null && !buddies.toString().equals(buddyList)) {
			Set<Long> ids = new HashSet<>();
			for (int i = 0; i < buddies.length(); i++) {
				Buddy.insertNewBuddy(buddies.getJSONObject(i));
				ids.add(buddies.getJSONObject(i).getLong(JsonParsingKeys.ID));
			}
			// Runs after all inserts, so buddies missing from the answer are deleted, and an empty
			// array deletes every stored buddy.
			for (Buddy buddy : Buddy.getAllBuddies()) {
				if (!ids.contains(buddy.buddyId)) {
					Buddy.deleteById(buddy.buddyId);
				}
			}
			buddyList = buddies.toString();
			Intent intent = new Intent("ONE_ON_ONE_HEARTBEAT_UPDATAION");
			intent.putExtra("REFRESH_FULL_BUDDY_LIST_FRAGMENT", 1);
			PreferenceHelper.getContext().sendBroadcast(intent);
			sessionData.setBuddyListBroadcastMissed(true);
		}
		JSONArray messages = reply.optJSONArray("messages");
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			// lastMessageId advances even for messages dropped below, so they are not asked for
			// again.
			lastMessageId = Math.max(lastMessageId, message.getLong(JsonParsingKeys.ID));
			Buddy buddy = Buddy.getBuddyDetails(message.getLong("from"));
			// The buddy list came first: a sender not on it (blocked, say) is dropped.
			if (buddy != null) {
				new HeartbeatMessageCallback(message, buddy.name, buddy).start();
			}
		}
		JSONArray announcements = reply.optJSONArray("announcements");
		int newAnnouncements = 0;
		for (int i = 0; announcements != null && i < announcements.length(); i++) {
			JSONObject announcement = announcements.getJSONObject(i);
			// Counted only when save returns true; for example, three announcements with one new
			// save send a badge extra of 1.
			if (new Announcement(announcement.getLong(JsonParsingKeys.ID), announcement.getString("m"),
					announcement.getLong(JsonParsingKeys.ANNOUNCEMENT_TIME)).save()) {
				newAnnouncements++;
			}
		}
		// With nothing new, no broadcast is sent and the missed flag is left unchanged.
		if (newAnnouncements > 0) {
			Intent intent = new Intent("ANNOUNCEMENT_HEARTBEAT_UPDATION");
			intent.putExtra("REFRESH_ANNOUNCEMENT_BADGE", newAnnouncements);
			PreferenceHelper.getContext().sendBroadcast(intent);
			sessionData.setAnnouncementListBroadcastMissed(true);
		}
	}
}
