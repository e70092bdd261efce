package com.solberix.factories;

import com.solberix.helpers.PreferenceHelper;

/**
 * Server addresses: the site URL the user logged in with, then the chat's install folder, then
 * the endpoint.
 */
public class URLFactory {

	private static String url(String path) {
		return PreferenceHelper.get("BASE_URL") + PreferenceHelper.get("COMETCHAT_FOLDER") + path;
	}

	public static String getConfigURL() {
		return url("config.php");
	}

	public static String getLoginURL() {
		return url("login.php");
	}

	public static String getLogoutURL() {
		return url("logout.php");
	}

	public static String getPhoneRegisterURL() {
		return url("phone_register.php");
	}

	public static String getCreateProfileURL() {
		return url("create_profile.php");
	}

	public static String getContactsUploadURL() {
		return url("contacts.php");
	}

	public static String getSendOneToOneMessageURL() {
		return url("send.php");
	}

	public static String getBlockedUserURL() {
		return url("blocked_users.php");
	}

	public static String getUnblockUserURL() {
		return url("unblock.php");
	}

	public static String getChatroomInviteURL() {
		return url("chatroom_invite.php");
	}

	public static String getReportConversationURL() {
		return url("report_conversation.php");
	}
}
