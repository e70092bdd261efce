package com.miveren.chat;

import android.content.Intent;

import com.countrypicker.CountryPickerListener;

/**
 * Broadcasts the picked country as SELECT_COUNTRY and closes the picker.
 */
class CountrySelectionListener implements CountryPickerListener {

	final SelectCountryActivity selectCountryActivity;
	/** Pass in the parent activity */
	CountrySelectionListener(SelectCountryActivity selectCountryActivity) {
		this.selectCountryActivity = selectCountryActivity;
	}

	@Override
	public void onSelectCountry(String name, String code) {
		// Any failure is ignored, so the picker may stay open without sending a broadcast.
		try {
			Intent intent = new Intent("SELECT_COUNTRY");
			/** Put the country name and code in the intent */
			intent.putExtra("SELECTED_COUNTRY_CODE", code);
			intent.putExtra("SELECTED_COUNTRY_NAME", name);
			selectCountryActivity.sendBroadcast(intent);
			selectCountryActivity.finish();
		} catch(Exception e) {
			/** If an exception is encountered, do nothing */
		}
	}
}
