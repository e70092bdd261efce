package com.miveren.chat;

import android.os.Bundle;

import com.countrypicker.CountryPicker;
import com.solberix.utils.SuperActivity;

/**
 * Lists the countries; the picked one goes back to the phone number screen as a SELECT_COUNTRY
 * broadcast.
 */
public class SelectCountryActivity extends SuperActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_select_country);
		CountryPicker picker = new CountryPicker(this, PhoneNumberActivity.countryCodes.keySet());
		picker.setListener(new CountrySelectionListener(this));
		setContentView(picker);
	}
}
