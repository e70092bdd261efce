package com.solberix.cc.plugins;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.CometchatCallbacks;

/**
 * What the user does about a buddy on the server besides chatting: blocking them and reporting
 * the conversation.
 */
public class BuddyManager {

	/** The callbacks hear whether the server blocked the buddy ({"result":"1"}) */
	public static void blockUser(long buddyId, CometchatCallbacks callbacks) {
		VolleyHelper helper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getBlockUserURL(),
				new ResultCheckCallback(callbacks));
		helper.addNameValuePair("to", buddyId);
		helper.sendAjax();
	}

	/** The server first gives a token, which the report then carries */
	public static void reportConversation(long buddyId, String issue) {
		new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getReportTokenURL(),
				new ReportConversationCallback(buddyId, issue)).sendAjax();
	}
}
