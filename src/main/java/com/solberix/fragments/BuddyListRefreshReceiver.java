/*
 * Receives a broadcast that carries the REFRESH_FULL_BUDDY_LIST_FRAGMENT extra. Unless the
 * fragment is searching, it reloads the fragment's buddy list and clears the session's
 * missed-broadcast flag.
 */
package com.solberix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solberix.utils.SessionData;

class BuddyListRefreshReceiver extends BroadcastReceiver {
	/**
	 * Fragment whose buddy list is refreshed
	 */
	final OneOnOneFragment fragment;

	/**
	 * constructor
	 * 
	 */
	BuddyListRefreshReceiver(OneOnOneFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// getExtras returns null when the intent has no extras; the resulting exception is
			// caught and printed.
			Bundle extras = intent.getExtras();
			if (extras.containsKey("REFRESH_FULL_BUDDY_LIST_FRAGMENT")) {
				// While searching, the refresh is skipped and the missed flag keeps its value.
				if (!fragment.isSearching) {
					fragment.refreshBuddyList();
					SessionData.getInstance().setBuddyListBroadcastMissed(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
