/*
 * Sends the status picked from a list dialog to the server and closes the dialog right away.
 * StatusSentCallback reads selectedStatus back from this listener when the reply arrives.
 */
package com.solberix.fragments;

import android.content.DialogInterface;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;

class StatusSelectListener implements DialogInterface.OnClickListener {
	/**
	 * on calling status Listener Dialog
	 */
	final SettingsFragment fragment;

	/**
	 * statuses
	 */
	final String[] statuses;
	/**
	 * selectedStatus
	 */
	String selectedStatus;

	/**
	 * Constructor
	 * 
	 * @param settingsFragment
	 * @param statuses
	 */
	StatusSelectListener(SettingsFragment settingsFragment, String[] statuses) {
		this.fragment = settingsFragment;
		this.statuses = statuses;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Kept in a field because StatusSentCallback reads it later, so a second pick before the
		// first reply overwrites it.
		selectedStatus = statuses[which];
		VolleyHelper sendOneToOneMessageHelper = new VolleyHelper(fragment.getActivity(),
				URLFactory.getSendOneToOneMessageURL(), new StatusSentCallback(this));
		sendOneToOneMessageHelper.addNameValuePair("status", selectedStatus);
		sendOneToOneMessageHelper.sendAjax();
		dialog.dismiss();
	}
}
