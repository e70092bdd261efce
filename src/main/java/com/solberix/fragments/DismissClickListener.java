/*
 * Listener for a dialog button that closes whichever dialog it belongs to, whichever button was
 * pressed.
 */
package com.solberix.fragments;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	/**
	 * ClickListener for DismissButton
	 */
	final SettingsFragment fragment;

	/**
	 * Constructor
	 * 
	 * @param settingsFragment
	 */
	DismissClickListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
