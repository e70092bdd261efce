package com.solberix.cc.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.miveren.chat.ChatroomActivity;
import com.solberix.cc.transports.CometserviceChatroom;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.utils.SessionData;

/**
 * Joining, leaving, opening and creating chatrooms. The joined room is the current one
 * (CURRENT_CHATROOM_ID), which the chatroom heartbeat polls.
 */
public class ChatroomManager {

	/**
	 * Asks the server to let the user in; ChatroomJoinCallback opens the room when it does.
	 * 
	 * @param mode 0 from the room list, its only caller; every mode joins the same way
	 */
	public static void joinChatroom(long chatroomId, String chatroomName, String password, int mode,
			Activity activity, CometchatCallbacks callbacks) {
		VolleyHelper volleyHelper = new VolleyHelper(activity, URLFactory.getJoinChatroomURL(),
				new ChatroomJoinCallback(SessionData.getInstance(), chatroomId, password, chatroomName, activity, callbacks));
		volleyHelper.addNameValuePair("currentroom", chatroomId);
		volleyHelper.addNameValuePair("password", password);
		volleyHelper.sendAjax();
	}

	/**
	 * Tells the server the user left the room and, when it is the current one, forgets it.
	 * 
	 * @param flag "1" when the user chose to leave, "0" when they went to another room
	 */
	public static void leaveChatroom(long chatroomId, String flag) {
		VolleyHelper volleyHelper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getLeaveChatroomURL());
		volleyHelper.addNameValuePair("currentroom", chatroomId);
		volleyHelper.addNameValuePair("flag", flag);
		volleyHelper.sendAjax();
		if (SessionData.getInstance().getCurrentChatroom() == chatroomId) {
			forgetChatroom();
		}
	}

	/**
	 * Opens the room screen; a room not joined through joinChatroom (one the user just made)
	 * becomes the current one here.
	 */
	public static void startChatroomActivity(long chatroomId, String chatroomName, Context context) {
		long current = SessionData.getInstance().getCurrentChatroom();
		if (current != chatroomId) {
			if (current != 0) {
				leaveChatroom(current, "0");
			}
			PreferenceHelper.save("CURRENT_CHATROOM_ID", String.valueOf(chatroomId));
			// No join answer named this room's comet id: the comet service derives it
			SessionData.getInstance().setChatroomCometId(null);
		}
		if (JsonPhp.getInstance().getConfig().getUSECOMET().equals("1")) {
			CometserviceChatroom.getInstance().startChatroomCometService(chatroomId);
		}
		Intent intent = new Intent(context, ChatroomActivity.class);
		intent.putExtra("CHATROOM_ID", chatroomId);
		intent.putExtra("CHATROOM_NAME", chatroomName);
		// Callers may pass the application context, which can start an activity only in a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * @param type "0" open, "1" with password; the reply is the new room's id
	 */
	public static void createChatroom(String name, String password, String type, Context context,
			VolleyAjaxCallbacks callbacks) {
		VolleyHelper volleyHelper = new VolleyHelper(context, URLFactory.getCreateChatroomURL(), callbacks);
		volleyHelper.addNameValuePair("name", name);
		volleyHelper.addNameValuePair("password", password);
		volleyHelper.addNameValuePair("type", type);
		volleyHelper.sendAjax();
	}

	/**
	 * The server put the user out of the current room ("s" of the chatroom heartbeat: KICKED,
	 * BANNED or INVALID_CHATROOM): the notice is posted to the UI thread and the room forgotten.
	 */
	public static void removedFromChatroom(String status) {
		Context context = PreferenceHelper.getContext();
		Runnable notice = status.equals("KICKED") ? new ShowChatroom36Toast(context)
				: status.equals("BANNED") ? new ShowChatroom37Toast(context) : new ShowChatroom55Toast(context);
		new Handler(Looper.getMainLooper()).post(notice);
		forgetChatroom();
	}

	private static void forgetChatroom() {
		if (JsonPhp.getInstance().getConfig().getUSECOMET().equals("1")) {
			CometserviceChatroom.getInstance().unSubscribe();
		}
		PreferenceHelper.removeKey("CURRENT_CHATROOM_ID");
		PreferenceHelper.removeKey("CURRENT_CHATROOM_PASSWORD");
		SessionData.getInstance().setChatroomCometId(null);
	}
}
