package com.miveren.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.StaticMembers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the code the user got by SMS; the server answers {"result":"1"} when it is the right one,
 * and the profile screen comes next.
 */
class VerifyCodeClickListener implements View.OnClickListener, VolleyAjaxCallbacks {

	final VerficiationActivity activity;

	VerifyCodeClickListener(VerficiationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.codeInput.setError(null);
		activity.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.verifying_code));
		activity.progressDialog.setCancelable(false);
		VolleyHelper volleyHelper = new VolleyHelper(activity.getApplicationContext(),
				URLFactory.getPhoneRegisterURL() + "?t=" + System.currentTimeMillis(), this);
		volleyHelper.addNameValuePair("action", "verify");
		volleyHelper.addNameValuePair("phone", PreferenceHelper.get("CURRENT_PHONE"));
		volleyHelper.addNameValuePair("temp_id", PreferenceHelper.get("TEMP_ID"));
		volleyHelper.addNameValuePair("code", activity.codeInput.getText().toString().trim());
		volleyHelper.sendAjax();
	}

	@Override
	public void successCallback(String response) {
		String result;
		try {
			result = new JSONObject(response).optString("result");
		} catch (JSONException e) {
			failCallback(response);
			return;
		}
		activity.progressDialog.dismiss();
		if (!"1".equals(result)) {
			activity.codeInput.setError(activity.getString(R.string.wrong_verification_code));
			return;
		}
		PreferenceHelper.save("REGISTRATION_STATUS", "2");
		Intent intent = new Intent(activity, CreateProfileActivity.class);
		intent.putExtra("TEMP_ID", PreferenceHelper.get("TEMP_ID"));
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	public void noInternetCallback() {
		activity.progressDialog.dismiss();
		activity.codeInput.setError(StaticMembers.PLEASE_CHECK_YOUR_INTERNET);
	}

	@Override
	public void failCallback(String response) {
		activity.progressDialog.dismiss();
		activity.codeInput.setError(activity.getString(R.string.verification_failed));
	}
}
