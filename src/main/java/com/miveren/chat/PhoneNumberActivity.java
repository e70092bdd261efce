package com.miveren.chat;

import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Phone;
import com.solberix.utils.SuperActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registration, first step: the phone number and its country.
 */
public class PhoneNumberActivity extends SuperActivity {

	/** ISO country code -> dialling code, for the countries the picker offers */
	static final Map<String, String> countryCodes = new HashMap<String, String>();
	static {
		String[] table = { "AE", "971", "AR", "54", "AT", "43", "AU", "61", "BD", "880", "BE", "32", "BR", "55",
				"CA", "1", "CH", "41", "CL", "56", "CN", "86", "CO", "57", "CZ", "420", "DE", "49", "DK", "45",
				"EG", "20", "ES", "34", "FI", "358", "FR", "33", "GB", "44", "GR", "30", "HK", "852", "ID", "62",
				"IE", "353", "IL", "972", "IN", "91", "IT", "39", "JP", "81", "KE", "254", "KR", "82", "MX", "52",
				"MY", "60", "NG", "234", "NL", "31", "NO", "47", "NZ", "64", "PH", "63", "PK", "92", "PL", "48",
				"PT", "351", "RU", "7", "SA", "966", "SE", "46", "SG", "65", "TH", "66", "TR", "90", "UA", "380",
				"US", "1", "VN", "84", "ZA", "27" };
		for (int i = 0; i < table.length; i += 2) {
			countryCodes.put(table[i], table[i + 1]);
		}
	}

	Phone phoneStrings;
	ProgressDialog progressDialog;
	EditText phoneNumberField;
	EditText countryCodeField;
	private CountrySelectReceiver countrySelectReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonenumber);
		phoneNumberField = (EditText) findViewById(R.id.editTextPhonenumberField);
		countryCodeField = (EditText) findViewById(R.id.edittextCountryCodes);
		if (JsonPhp.getInstance().getNewMobile() != null) {
			phoneStrings = JsonPhp.getInstance().getNewMobile().getPhone();
		}

		/** The picker shows one entry, the chosen country; the phone's own country to begin with */
		String country = Locale.getDefault().getCountry();
		if (!countryCodes.containsKey(country)) {
			country = "US";
		}
		List<String> countryNames = new ArrayList<String>();
		countryNames.add(new Locale("", country).getDisplayCountry());
		countryCodeField.setText(countryCodes.get(country));
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames);
		Spinner countryPicker = (Spinner) findViewById(R.id.buttonSelectCountry);
		countryPicker.setAdapter(countryAdapter);
		countryPicker.setOnTouchListener(new CountryPickerTouchListener(this));
		countrySelectReceiver = new CountrySelectReceiver(this, countryNames, countryAdapter);
		registerReceiver(countrySelectReceiver, new IntentFilter("SELECT_COUNTRY"));

		findViewById(R.id.buttonSubmitPhoneNumber).setOnClickListener(new PhoneRegisterClickListener(this));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(countrySelectReceiver);
		super.onDestroy();
	}
}
