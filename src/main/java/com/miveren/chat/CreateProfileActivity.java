package com.miveren.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.ContactsHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.ContactsCallback;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Profile;
import com.solberix.keys.DatabaseKeys;
import com.solberix.pojos.ContactPojo;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;
import com.solberix.utils.StaticMembers;
import com.solberix.utils.SuperActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Registration, last step: the user's name and picture. The new account is logged in at once.
 */
public class CreateProfileActivity extends SuperActivity {

	/** Where a camera app is to write the picture; kept while the camera runs */
	static Uri imageUri;
	/** The temporary id the phone registration gave */
	static String userId;
	String imageFileName;
	ProgressDialog progressDialog;
	EditText usernameField;
	EditText emailField;
	EditText companyField;
	EditText mobileField;
	Profile lang;
	/** The picked picture: its path and its Uri */
	String avatarPath;
	String avatarUrl;
	private ImageView avatarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_profile);
		userId = getIntent().getStringExtra("TEMP_ID");
		avatarView = (ImageView) findViewById(R.id.imageViewUserProfileUploadImage);
		usernameField = (EditText) findViewById(R.id.editTextUploadUserName);
		emailField = (EditText) findViewById(R.id.editTextUserEmailIdField);
		companyField = (EditText) findViewById(R.id.editTextUserCompanyField);
		mobileField = (EditText) findViewById(R.id.editTextUserMobileField);
		if (JsonPhp.getInstance().getNewMobile() != null) {
			lang = JsonPhp.getInstance().getNewMobile().getProfile();
		}
		avatarView.setOnClickListener(new ImageSourcePickClickListener(this));
		findViewById(R.id.buttonCreateProfile).setOnClickListener(new ProfileCreateClickListener(this));
	}

	/** The picture from the chooser: the gallery returns it, a camera app wrote it to imageUri */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Uri picked = (data != null && data.getData() != null) ? data.getData() : imageUri;
			avatarPath = picked.getPath();
			avatarUrl = picked.toString();
			try (InputStream in = getContentResolver().openInputStream(picked)) {
				avatarView.setImageBitmap(BitmapFactory.decodeStream(in));
			} catch (IOException e) {
				Logger.error("avatar: " + e);
			}
		}
	}

	/**
	 * Creates the account of the verified phone number; the server answers {"result":"1"} with
	 * the new session's basedata.
	 */
	void createProfile(String userId, String name, String avatarPath, String avatarUrl, String mobile, String email,
			String company, final CometchatCallbacks callbacks) throws IOException {
		VolleyHelper volleyHelper = new VolleyHelper(getApplicationContext(), URLFactory.getCreateProfileURL(),
				new VolleyAjaxCallbacks() {
					@Override
					public void successCallback(String response) {
						try {
							JSONObject json = new JSONObject(response);
							if ("1".equals(json.optString("result"))) {
								SessionData.getInstance().setBaseData(json.getString("basedata"));
								PreferenceHelper.save("BASE_DATA", json.getString("basedata"));
								callbacks.successCallback();
								return;
							}
						} catch (Exception e) {
							Logger.error("profile: " + e);
						}
						failCallback(response);
					}

					@Override
					public void noInternetCallback() {
						Toast.makeText(CreateProfileActivity.this, StaticMembers.PLEASE_CHECK_YOUR_INTERNET, Toast.LENGTH_LONG).show();
						callbacks.failCallback();
					}

					@Override
					public void failCallback(String response) {
						Toast.makeText(CreateProfileActivity.this, R.string.profile_create_failed, Toast.LENGTH_LONG).show();
						callbacks.failCallback();
					}
				});
		volleyHelper.addNameValuePair("temp_id", userId);
		volleyHelper.addNameValuePair("name", name);
		volleyHelper.addNameValuePair("mobile", mobile);
		volleyHelper.addNameValuePair("email", email);
		volleyHelper.addNameValuePair("company", company);
		if (avatarUrl != null) {
			/** The picture goes along base64-encoded, under its file name */
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = getContentResolver().openInputStream(Uri.parse(avatarUrl))) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
			}
			volleyHelper.addNameValuePair("avatar", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
			volleyHelper.addNameValuePair("avatar_name", avatarPath.substring(avatarPath.lastIndexOf("/") + 1));
		}
		volleyHelper.sendAjax();
	}

	/** Another number than the one registered before on this phone: its chats go */
	void onPhoneNumberChanged() {
		deleteDatabase(DatabaseKeys.DatabaseNameKeys.DATABASE_NAME);
	}

	/** Sends the numbers of the phone's contacts, so the server can find them among its users */
	static void sendContacts(Activity activity) {
		ContactsHelper.loadContacts(activity.getApplicationContext(), new ContactsCallback() {
			@Override
			public void successCallback(ArrayList contacts) {
				JSONArray numbers = new JSONArray();
				for (Object contact : contacts) {
					numbers.put(((ContactPojo) contact).phone);
				}
				VolleyHelper volleyHelper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getContactsUploadURL());
				volleyHelper.addNameValuePair("contacts", numbers.toString());
				volleyHelper.sendAjax();
			}

			@Override
			public void failCallback(String error) {
				Logger.error("contacts: " + error);
			}
		});
	}
}
