/*
 * Logs the user out of chat. It sends the logout request, stops both heartbeats, drops the comet
 * subscription when comet is on, clears and unsubscribes push notifications, then clears stored
 * preferences.
 */
package com.solberix.helpers;

import com.solberix.cc.plugins.PushNotificationsManager;
import com.solberix.cc.transports.CometserviceOneOnOne;
import com.solberix.factories.URLFactory;
import com.solberix.heartbeats.HeartbeatChatroom;
import com.solberix.heartbeats.HeartbeatOneOnOne;
import com.solberix.jsonphp.JsonPhp;

public class LogoutHelper {

	/**
	 * Logout from chat panel
	 */
	public static void chatLogout(){
		// Sent without callbacks, so the local teardown below goes ahead whether or not the
		// request succeeds.
		new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getLogoutURL()).sendAjax();
		HeartbeatOneOnOne.getInstance().stopHeartbeatOneOnOne();
		HeartbeatChatroom.getInstance().stopHeartbeatChatroom();
		if (JsonPhp.getInstance().getConfig().getUSECOMET().equals("1")) {
			CometserviceOneOnOne.getInstance().unSubscribe();
		}
		PushNotificationsManager.clearAllNotifications();
		PushNotificationsManager.unsubscribeAll();
		PreferenceHelper.cleanUp();
	}

}
