/*
 * Reacts to the result of a block request for the buddy of a one-on-one chat. On success it
 * deletes the buddy locally, broadcasts a full buddy-list refresh and closes the chat screen; on
 * failure it closes the dialog and shows an error toast.
 */
package com.miveren.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.models.Buddy;

/** Callbacks for blocking the buddy of a one on one chat */
class BuddyBlockCallbacks implements CometchatCallbacks {

	final SingleChatActivity singleChatActivity;
	final AlertDialog dialog;
	
	/** Pass in the alert dialog */
	BuddyBlockCallbacks(SingleChatActivity singleChatActivity, AlertDialog dialog) {
		this.singleChatActivity = singleChatActivity;
		this.dialog = dialog;
	}
	
	@Override
	public void successCallback() {
		// Any exception in the local cleanup is only printed, so the dialog is still dismissed and
		// the activity still finished.
		try {
			/** Remove the blocked buddy */
			Buddy.deleteById(singleChatActivity.buddyId);
			Intent intent = new Intent("ONE_ON_ONE_HEARTBEAT_UPDATAION");
			intent.putExtra("REFRESH_FULL_BUDDY_LIST_FRAGMENT", 1);
			singleChatActivity.sendBroadcast(intent);
			singleChatActivity.sessionData.setBuddyListBroadcastMissed(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.dismiss();
		singleChatActivity.finish();
	}

	@Override
	public void failCallback() {
		dialog.dismiss();
		// Falls back to a fixed English message when the localized string is null.
		Toast.makeText(singleChatActivity.getApplicationContext(), singleChatActivity.lang.getMobile().get69() == null ? "Error while blocking error" : singleChatActivity.lang.getMobile().get69(), Toast.LENGTH_SHORT).show();
	}

}
