/*
 * Builds every server endpoint by plain concatenation of two stored preferences and a script name.
 * The preferences are read anew on each call, so a changed site applies at once. Each public
 * method only chooses the script name.
 */
package com.solberix.factories;

import com.solberix.helpers.PreferenceHelper;

/**
 * Server addresses: the site URL the user logged in with, then the chat's install folder, then
 * the endpoint.
 */
public class URLFactory {

	private static String url(String path) {
		// No separators are added: base "B/" and folder "F/" with "send.php" give "B/F/send.php".
		// The stored values must therefore carry their own trailing slashes.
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

	public static String getJoinChatroomURL() {
		// Also used directly by ChatroomsFragment, which posts the room id and password here for
		// rooms that need a password.
		return url("chatroom_join.php");
	}

	public static String getLeaveChatroomURL() {
		return url("chatroom_leave.php");
	}

	public static String getCreateChatroomURL() {
		return url("chatroom_create.php");
	}

	public static String getSendChatroomMessageURL() {
		return url("chatroom_send.php");
	}

	public static String getReportConversationURL() {
		return url("report_conversation.php");
	}

	public static String getReportTokenURL() {
		return url("report_token.php");
	}

	public static String getBlockUserURL() {
		return url("block.php");
	}

	public static String getCallRequestURL() {
		return url("avchat.php");
	}

	public static String getUserNameURL() {
		return url("user_name.php");
	}

	public static String getStatusMessageURL() {
		return url("status_message.php");
	}

	public static String getAvatarUploadURL() {
		return url("upload_avatar.php");
	}

	public static String getSendImageURL() {
		return url("upload_image.php");
	}

	public static String getSendVideoURL() {
		// Used by VideoSharing, whose uploads go through ImageSharing.upload.
		return url("upload_video.php");
	}

	public static String getHeartbeatOneOnOneURL() {
		return url("receive.php");
	}

	public static String getHeartbeatChatroomURL() {
		return url("chatroom_receive.php");
	}

	public static String getAddBuddyURL() {
		return url("add_buddy.php");
	}

	public static String getTranslateURL() {
		// Translations are fetched on the server side, not by calling a translation service
		// directly.
		return url("translate.php");
	}
}
