/*
 * Finishes a status change once the server replies. On success it saves the owning listener's
 * selectedStatus under STATUS and passes it to the fragment's updateStatus. With no connection it
 * shows a toast; failure does nothing.
 */
package com.solberix.fragments;

import android.widget.Toast;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;
import com.solberix.utils.StaticMembers;

class StatusSentCallback implements VolleyAjaxCallbacks {
	/**
	 * callBacks from statusList Dialog
	 */
	final StatusSelectListener listener;

	/**
	 * Constructor
	 * 
	 * @param statusSelectListener
	 */
	StatusSentCallback(StatusSelectListener statusSelectListener) {
		this.listener = statusSelectListener;
	}

	@Override
	public void successCallback(String rawresponse) {
		// The status is read from the listener when the reply arrives, not when the request was
		// sent.
		PreferenceHelper.save("STATUS", listener.selectedStatus);
		Logger.error("new status " + listener.selectedStatus);
		listener.fragment.updateStatus(listener.selectedStatus);
	}

	@Override
	public void noInternetCallback() {
		Toast.makeText(listener.fragment.getActivity(), StaticMembers.PLEASE_CHECK_YOUR_INTERNET, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void failCallback(String rawResponse) {

	}

}
