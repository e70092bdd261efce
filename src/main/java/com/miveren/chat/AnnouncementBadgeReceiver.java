/*
 * Broadcast receiver tied to one CometChatActivity. When a broadcast carries the
 * REFRESH_ANNOUNCEMENT_BADGE extra, it refreshes that activity's announcement badge and clears the
 * session's missed-announcement-broadcast flag.
 */
package com.miveren.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solberix.utils.SessionData;

class AnnouncementBadgeReceiver extends BroadcastReceiver {

	final CometChatActivity activity;
	
	AnnouncementBadgeReceiver(final CometChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getExtras().containsKey("REFRESH_ANNOUNCEMENT_BADGE")){
			activity.refreshAnnouncementBadge();
			SessionData.getInstance().setAnnouncementListBroadcastMissed(false);
		}				
	}
};
