/*
 * Starts profile creation from CreateProfileActivity by showing a non-cancelable progress dialog
 * and reading the trimmed form fields. If the username is present, it calls createProfile with a
 * ProfileRegisterCallback, which later dismisses the dialog. If the username is empty, it marks
 * that field with an error and dismisses the dialog instead.
 */
package com.miveren.chat;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

class ProfileCreateClickListener implements OnClickListener {

	final CreateProfileActivity activity;
	
	ProfileCreateClickListener(CreateProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		boolean isFine = true;
		// Fixed English texts are used when the activity has no language data.
		activity.progressDialog = ProgressDialog.show(activity, "", (activity.lang == null) ? "Creating your profile." : activity.lang.getLoader());
		activity.progressDialog.setCancelable(false);
		activity.usernameField.clearFocus();
		activity.emailField.clearFocus();
		activity.companyField.clearFocus();
		String username;
		try {
			username = activity.usernameField.getText().toString().trim();

			// Only the username is checked.
			String mobile = activity.mobileField.getText().toString().trim();
			String email = activity.emailField.getText().toString().trim();
			String company = activity.companyField.getText().toString().trim();
			if (!TextUtils.isEmpty(username) && isFine) {
				isFine = true;
			} else {
				activity.usernameField.setError((activity.lang == null) ? "Please enter a username" : activity.lang.getErrUsername());
				isFine = false;
				activity.progressDialog.dismiss();
			}	

			if (isFine) {
				// userId is static on CreateProfileActivity, while avatarPath and avatarUrl come
				// from the activity instance. The callback receives this listener so it can reach
				// the activity and its dialog.
				activity.createProfile(CreateProfileActivity.userId, username, activity.avatarPath, activity.avatarUrl, mobile, email, company,
						new ProfileRegisterCallback(this));
			} else {
				activity.progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
			activity.progressDialog.dismiss();
		}
	}
};
