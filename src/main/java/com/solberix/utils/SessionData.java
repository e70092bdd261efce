/*
 * Keeps the logged-in user's session in one lazily created instance that every caller shares.
 * Identity, avatar and chatroom connection details live only in memory and are lost with the
 * process. The chatroom id and password are read from and written to the preferences on each call.
 * The login token is held in memory once set and otherwise comes from the saved preference.
 */
package com.solberix.utils;

import com.solberix.helpers.PreferenceHelper;

/**
 * State of the logged in session. The token and the current chatroom live in the preferences,
 * so they survive a restart of the app.
 */
public class SessionData {

	private static SessionData instance;
	private String baseData;
	private long id;
	private String name;
	private String avatarLink;
	private String userInfoHeartBeatFlag;
	private String currentChatroomName;
	private String chatroomCometId;
	private String chatroomParseChannel;
	private boolean buddyListBroadcastMissed;
	private boolean chatroomBroadcastMissed;
	private boolean oneToOneBroadCastMissed;
	private boolean announcementListBroadcastMissed;

	/**
	 * Synchronized, so two threads calling for the first time at once still get a single instance.
	 */
	public static synchronized SessionData getInstance() {
		if (instance == null) {
			instance = new SessionData();
		}
		return instance;
	}

	/**
	 * The token the login returned; before a login in this process, the saved one ("" if none).
	 */
	public String getBaseData() {
		// A null field falls back to the saved value, whether nothing was set in this process or
		// setBaseData(null) was called. Any non-null value set here is returned as it is.
		return baseData == null ? PreferenceHelper.get("BASE_DATA") : baseData;
	}

	public void setBaseData(String baseData) {
		this.baseData = baseData;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatarLink() {
		return avatarLink;
	}

	public void setAvatarLink(String avatarLink) {
		this.avatarLink = avatarLink;
	}

	public void setUserInfoHeartBeatFlag(String userInfoHeartBeatFlag) {
		this.userInfoHeartBeatFlag = userInfoHeartBeatFlag;
	}

	/**
	 * The joined chatroom's id, 0 when none.
	 */
	public long getCurrentChatroom() {
		String chatroomId = PreferenceHelper.get("CURRENT_CHATROOM_ID");
		// An empty preference means no chatroom. Otherwise the text is parsed, so a stored "42"
		// gives 42 and non-numeric text throws NumberFormatException.
		return chatroomId.isEmpty() ? 0 : Long.parseLong(chatroomId);
	}

	public String getCurrentChatroomPassword() {
		return PreferenceHelper.get("CURRENT_CHATROOM_PASSWORD");
	}

	public void setCurrentChatroomPassword(String password) {
		// The password is written straight to the preferences, so it outlasts the process.
		PreferenceHelper.save("CURRENT_CHATROOM_PASSWORD", password);
	}

	public void setCurrentChatroomName(String currentChatroomName) {
		this.currentChatroomName = currentChatroomName;
	}

	public String getChatroomCometId() {
		return chatroomCometId;
	}

	public void setChatroomCometId(String chatroomCometId) {
		this.chatroomCometId = chatroomCometId;
	}

	public void setChatroomParseChannel(String chatroomParseChannel) {
		this.chatroomParseChannel = chatroomParseChannel;
	}

	public void setBuddyListBroadcastMissed(boolean missed) {
		this.buddyListBroadcastMissed = missed;
	}

	public void setChatroomBroadcastMissed(boolean missed) {
		this.chatroomBroadcastMissed = missed;
	}

	public void setOneToOneBroadCastMissed(boolean missed) {
		this.oneToOneBroadCastMissed = missed;
	}

	public void setAnnouncementListBroadcastMissed(boolean missed) {
		this.announcementListBroadcastMissed = missed;
	}
}
