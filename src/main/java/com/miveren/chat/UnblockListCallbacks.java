/*
 * Receives the blocked-user list from the server, parses it into parallel id and name lists on the
 * unblock activity and redraws the list. Every outcome, including failure and no connection,
 * closes the loading dialog when one is shown.
 */
package com.miveren.chat;

import com.solberix.interfaces.VolleyAjaxCallbacks;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

class UnblockListCallbacks implements VolleyAjaxCallbacks {
	
	final UnblockuserActivity unblockActivity;
	/** Pass in the unblock activity */
	UnblockListCallbacks(UnblockuserActivity unblockActivity) {
		this.unblockActivity = unblockActivity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void successCallback(String response) {
		try {
			// New lists are filled before being assigned; if parsing fails the old lists are kept
			// and the dialog is closed.
			ArrayList blockedUserNames = new ArrayList(); 
			ArrayList blockedUserIds = new ArrayList();
			JSONObject mainBlockObject = new JSONObject(response);
			Iterator<String> iterator = mainBlockObject.keys();
			JSONObject blockedObject = null;
			// Each top-level key holds one object with "id" and "name"; the keys themselves are
			// not used, and index i in both lists describes the same user. For example
			// {"a":{"id":"7","name":"x"}} gives ids [7] and names [x].
			while(iterator.hasNext()) {
				blockedObject = mainBlockObject.getJSONObject(iterator.next());
				blockedUserIds.add(blockedObject.getString("id"));
				blockedUserNames.add(blockedObject.getString("name"));
			}
			unblockActivity.blockedUserNames = blockedUserNames;
			unblockActivity.blockedUserIds = blockedUserIds;
			unblockActivity.refreshList();
			/** Dismiss progress bar */
			if(unblockActivity.loadingDialog != null) {
				unblockActivity.loadingDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(unblockActivity.loadingDialog != null) {
				unblockActivity.loadingDialog.dismiss();
			}
		}
	}

	@Override
	public void failCallback(String response) {
		if(unblockActivity.loadingDialog != null) {
			unblockActivity.loadingDialog.dismiss();
		}
	}

	@Override
	public void noInternetCallback() {
		if(unblockActivity.loadingDialog != null) {
			unblockActivity.loadingDialog.dismiss();
		}
	}

}
