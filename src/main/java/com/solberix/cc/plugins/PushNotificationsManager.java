/*
 * Keeps in static fields which message channels are subscribed, and turns arriving messages into
 * local system notifications. subscribe and unsubscribeAll set the state that notifyMessage
 * checks, all under the same class lock. A message is therefore shown only between a subscribe for
 * its kind and the next unsubscribeAll.
 */
package com.solberix.cc.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.solberix.helpers.PreferenceHelper;

/**
 * Message notifications. No push service is reachable, so the subscriptions are kept here and a
 * message that arrives for a subscribed channel is shown as a local notification.
 */
public class PushNotificationsManager {

	/**
	 * Only tested for null here: non-null means one-on-one messages are shown.
	 */
	private static String userChannel;
	private static boolean chatroomSubscribed;

	/**
	 * @param channel the user's channel; for the joined chatroom, ignored
	 */
	public static synchronized void subscribe(boolean isChatroom, String channel) {
		if (isChatroom) {
			chatroomSubscribed = true;
		} else {
			userChannel = channel;
		}
	}

	public static synchronized void unsubscribeAll() {
		userChannel = null;
		chatroomSubscribed = false;
	}

	/**
	 * Shows a message that arrived: one notification for one-on-one messages and one for the
	 * chatroom, each with the newest message; nothing when its channel is not subscribed.
	 */
	public static synchronized void notifyMessage(boolean isChatroom, String title, String text) {
		// For a chatroom message the flag decides; for a one-on-one message a stored channel
		// decides.
		if (isChatroom ? !chatroomSubscribed : userChannel == null) {
			return;
		}
		Notification notification = new Notification.Builder(PreferenceHelper.getContext())
				.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(text)
				.setAutoCancel(true).build();
		// One fixed id per kind, so a new chatroom message replaces the previous chatroom
		// notification instead of stacking. The same holds for one-on-one.
		manager().notify(isChatroom ? 2 : 1, notification);
	}

	public static void clearAllNotifications() {
		// Not synchronized, and removes every notification this app posted, not just the two
		// message kinds.
		manager().cancelAll();
	}

	private static NotificationManager manager() {
		return (NotificationManager) PreferenceHelper.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
