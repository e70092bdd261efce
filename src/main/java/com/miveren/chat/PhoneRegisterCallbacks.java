package com.miveren.chat;

import android.content.Intent;
import android.widget.Toast;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.keys.JsonParsingKeys;
import com.solberix.utils.StaticMembers;

import org.json.JSONObject;

/**
 * The server answers a registration with a temporary id and sends the code by SMS; the
 * verification screen comes next.
 */
class PhoneRegisterCallbacks implements VolleyAjaxCallbacks {

	final PhoneRegisterClickListener parent;
	private final String countryCode;
	private final String phoneNumber;

	PhoneRegisterCallbacks(PhoneRegisterClickListener parent, String countryCode, String phoneNumber) {
		this.parent = parent;
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public void successCallback(String response) {
		String tempId;
		try {
			tempId = new JSONObject(response).getString(JsonParsingKeys.TEMP_ID);
		} catch (Exception e) {
			failCallback(response);
			return;
		}
		PreferenceHelper.save("TEMP_ID", tempId);
		PreferenceHelper.save("CURRENT_PHONE", countryCode + phoneNumber);
		PreferenceHelper.save("REGISTRATION_STATUS", "1");
		parent.phoneActivity.progressDialog.dismiss();
		parent.phoneActivity.startActivity(new Intent(parent.phoneActivity, VerficiationActivity.class));
	}

	@Override
	public void noInternetCallback() {
		parent.phoneActivity.progressDialog.dismiss();
		Toast.makeText(parent.phoneActivity, StaticMembers.PLEASE_CHECK_YOUR_INTERNET, Toast.LENGTH_LONG).show();
	}

	@Override
	public void failCallback(String response) {
		parent.phoneActivity.progressDialog.dismiss();
		Toast.makeText(parent.phoneActivity, R.string.phone_register_failed, Toast.LENGTH_LONG).show();
	}
}
