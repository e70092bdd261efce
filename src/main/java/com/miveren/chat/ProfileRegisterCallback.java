/*
 * Completes registration once the profile has been created. It records the phone number, calls
 * sendContacts, marks the user as logged in and clears temporary registration keys. It then
 * replaces the whole task with CometChatActivity.
 */
package com.miveren.chat;

import android.content.Intent;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.CometchatCallbacks;

class ProfileRegisterCallback implements CometchatCallbacks {

	final ProfileCreateClickListener parent;
	
	ProfileRegisterCallback(ProfileCreateClickListener parent) {
		this.parent = parent;
	}


	@Override
	public void successCallback() {
		// CURRENT_PHONE is compared with the stored MY_PHONE_NUMBER before that stored value is
		// overwritten, so onPhoneNumberChanged runs only when the two differ. Reversing these two
		// steps would hide every change.
		if(!PreferenceHelper.get("CURRENT_PHONE").equals(PreferenceHelper.get("MY_PHONE_NUMBER"))) {
			parent.activity.onPhoneNumberChanged();
		}
		
		PreferenceHelper.save("MY_PHONE_NUMBER", PreferenceHelper.get("CURRENT_PHONE"));
		
		CreateProfileActivity.sendContacts(parent.activity);
		PreferenceHelper.save("LOGGED_IN", "1");										
		PreferenceHelper.save("REGISTRATION_STATUS",	"2");
		PreferenceHelper.removeKey("SECOND_VERI_CODE");
		PreferenceHelper.removeKey("USER_PREVIOUS_AVATAR");
		PreferenceHelper.removeKey("USER_PREVIOUS_NAME");
		PreferenceHelper.removeKey("USER_EMAIL");
		PreferenceHelper.removeKey("CHANGE_EMAIL");
		
			Intent i = new Intent(parent.activity, CometChatActivity.class);
			// CLEAR_TASK together with NEW_TASK removes all earlier activities, so pressing back
			// on the main screen does not return to registration.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			parent.activity.startActivity(i);
		
		parent.activity.finish();
		parent.activity.progressDialog.dismiss();
	}

	@Override
	public void failCallback() {
		parent.activity.progressDialog.dismiss();
	}
};
