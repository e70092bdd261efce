/*
 * Submits the unblock selection of UnblockuserActivity. It sends one unblock request for each
 * checked user id, each with its own UnblockResponseCallback, and then closes the activity.
 */
package com.miveren.chat;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;

import java.util.ArrayList;

class UnblockSubmitListener implements OnClickListener {

	final UnblockuserActivity activity;
	final String message;

	UnblockSubmitListener(UnblockuserActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}


	@Override
	public void onClick(View arg0) {
		/* We check the number of blocked users */
		if (activity.unblockAdapter.getCount() > 0) {
			final ArrayList<String> unblockList = activity.unblockAdapter.getCheckedUsersList();
			if (unblockList.size() == 0) {
				/* If the user hasn't selected any name we alert him to choose */
				Toast.makeText(activity.getApplicationContext(), activity.lang.getMobile().get67(), Toast.LENGTH_SHORT).show();
			} else {
				// Requests are sent without waiting for replies and the activity finishes at once,
				// so each reply is handled after the screen is gone. For example, three checked
				// users give three requests and up to three toasts, shown through the application
				// context.
				for (final String fromId : unblockList) {
					final VolleyHelper helper = new VolleyHelper(activity.getApplicationContext(), URLFactory.getUnblockUserURL(), new UnblockResponseCallback(this));
					helper.addNameValuePair("to", fromId);
					helper.sendAjax();
				}
				activity.finish();
			}
		} else {
			// With no blocked users, the text of the empty-list view is reused as the toast.
			Toast.makeText(activity.getApplicationContext(), activity.emptyMessageView.getText(), Toast.LENGTH_SHORT).show();
		}
	}

};
