package com.miveren.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The class is a broadcast receiver that is called when a country is selected
 * The selected country name is then replaced in the country picker text view
 * The selected country is looked up to get its dialling code
 * The dialling code is then inserted into the country code field
 */
class CountrySelectReceiver extends BroadcastReceiver {
	
	final PhoneNumberActivity phoneActivity;
	final List countryNames;
	final ArrayAdapter countryAdapter;
	/** Pass in the values for final attributes from the containing class */
	CountrySelectReceiver(PhoneNumberActivity phoneActivity, List countryNames, ArrayAdapter countryAdapter) {
		this.phoneActivity = phoneActivity;
		this.countryNames = countryNames;
		this.countryAdapter = countryAdapter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		/** If any country code was selected */
		if(intent.hasExtra("SELECTED_COUNTRY_CODE")) {
			countryNames.clear();
			countryNames.add(intent.getStringExtra("SELECTED_COUNTRY_NAME"));
			countryAdapter.notifyDataSetChanged();
			// Looks up the dialling code by country code; the map result is cast to CharSequence
			// for setText.
			phoneActivity.countryCodeField.setText((CharSequence) PhoneNumberActivity.countryCodes.get(intent.getStringExtra("SELECTED_COUNTRY_CODE")));
		}
	}

}
