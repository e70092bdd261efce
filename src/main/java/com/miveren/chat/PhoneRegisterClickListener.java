package com.miveren.chat;

import android.app.ProgressDialog;
import android.view.View;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.EncryptionHelper;
import com.solberix.helpers.VolleyHelper;

/**
 * Registers the phone number after a minimum-length check.
 */
class PhoneRegisterClickListener implements View.OnClickListener {

	final PhoneNumberActivity phoneActivity;
	/** Receive and store a reference to the variables in PhoneNumberActivity that are required */
	PhoneRegisterClickListener(PhoneNumberActivity phoneActivity) {
		this.phoneActivity = phoneActivity;
	}

	/**
	 * The callback when the register button is clicked
	 * Display the progress dialog and validate for the phone number length
	 * The phone number length should be greater than or equal to 8, otherwise show an error on the field
	 * If the length is good, send the phone registration request
	 */
	@Override
	public void onClick(View v) {
		/** Display progress dialog */
		if(phoneActivity.phoneStrings == null) {
			// The default loader text is used when no localized phone strings are loaded.
			phoneActivity.progressDialog = ProgressDialog.show(phoneActivity, "", "Registering phone number.");
		} else {
			phoneActivity.progressDialog = ProgressDialog.show(phoneActivity, "", phoneActivity.phoneStrings.getLoader());
		}
		phoneActivity.progressDialog.setCancelable(false);
		String phoneNumber = phoneActivity.phoneNumberField.getText().toString().trim();
		String countryCode = phoneActivity.countryCodeField.getText().toString().trim();
		/** Phone number length check */
		if(phoneNumber.length() < 8) {
			phoneActivity.phoneNumberField.setError(phoneActivity.phoneStrings == null ? "Phone number can not be short than 8 numbers" : phoneActivity.phoneStrings.getInvalidPhone());
			phoneActivity.progressDialog.dismiss();
		} else {
			/** Get the volley helper for phone registration */
			VolleyHelper volleyHelper = new VolleyHelper(phoneActivity.getApplicationContext(), URLFactory.getPhoneRegisterURL() + "?t=" + System.currentTimeMillis(), new PhoneRegisterCallbacks(this, countryCode, phoneNumber));
			try {
				volleyHelper.addNameValuePair("action", "register");
				// The server gets the country code and number joined with no separator, for
				// example "91" + "9876543210".
				volleyHelper.addNameValuePair("phone", countryCode + phoneNumber);
				volleyHelper.addNameValuePair("phone_hash", EncryptionHelper.encodeIntoMD5(countryCode + phoneNumber));
				volleyHelper.sendAjax();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

}
