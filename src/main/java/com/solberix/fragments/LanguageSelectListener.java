/*
 * Saves the language picked from a list dialog under the preference key SELECTED_LANGUAGE_ONO,
 * then closes the dialog.
 */
package com.solberix.fragments;

import android.content.DialogInterface;

import com.solberix.helpers.PreferenceHelper;

class LanguageSelectListener implements DialogInterface.OnClickListener {
	/**
	 * OnCLickListener for selection of different Language
	 */
	final SettingsFragment fragment;
	/**
	 * selectedLanguage
	 */
	private String selectedLanguage;

	/**
	 * Constructor
	 * 
	 * @param settingsFragment
	 */
	LanguageSelectListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped item's position, so fragment.languages must list languages in the
		// same order as the dialog.
		selectedLanguage = fragment.languages[which];
		PreferenceHelper.save("SELECTED_LANGUAGE_ONO", selectedLanguage);
		dialog.dismiss();

	}
}
