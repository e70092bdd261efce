package com.miveren.chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Lang;
import com.solberix.keys.DatabaseKeys;
import com.solberix.utils.SuperActivity;

import org.json.JSONObject;

public class LoginActivity extends SuperActivity {

	EditText usernameField;
	EditText passwordField;
	EditText urlField;
	Lang lang;
	CheckBox rememberMeCheckBox;
	Button loginButton;
	View firstAnimatedView;
	View secondAnimatedView;
	/** Which install folder the next failed login tries; see LoginAjaxCallback */
	int folderAttempt = 1;
	/** The register link started the folder search: once the folder is found, the registration opens */
	boolean registering;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		urlField = (EditText) findViewById(R.id.editTextURL);
		usernameField = (EditText) findViewById(R.id.editTextUsername);
		passwordField = (EditText) findViewById(R.id.editTextPassword);
		rememberMeCheckBox = (CheckBox) findViewById(R.id.checkBoxRemember);
		loginButton = (Button) findViewById(R.id.buttonLogin);
		firstAnimatedView = findViewById(R.id.firstHolder);
		secondAnimatedView = loginButton;
		lang = JsonPhp.getInstance().getLang();

		if ("1".equals(PreferenceHelper.get("REMEMBER_ME"))) {
			urlField.setText(PreferenceHelper.get("BASE_URL"));
			usernameField.setText(PreferenceHelper.get("USERNAME"));
			passwordField.setText(PreferenceHelper.get("PASSWORD"));
			rememberMeCheckBox.setChecked(true);
		}
		loginButton.setOnClickListener(new LoginClickListener(this));
		loginButton.setOnTouchListener(new LoginTouchListener(this));
		findViewById(R.id.textViewUserRegisterLink).setOnClickListener(new LoginClickListener(this));

		/** Intro: the screen fades in, then the form slides up and is enabled */
		firstAnimatedView.setEnabled(false);
		secondAnimatedView.setEnabled(false);
		Animation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(400);
		Animation slideUp = new TranslateAnimation(0, 0, 60, 0);
		slideUp.setDuration(300);
		fadeIn.setAnimationListener(new LoginAnimationListener(this, slideUp));
		findViewById(android.R.id.content).startAnimation(fadeIn);
	}

	void login(String url, String username, String password) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.logging_in));
		}
		VolleyHelper helper = new VolleyHelper(this, URLFactory.getLoginURL(),
				new LoginAjaxCallback(this, username, password, url));
		helper.addNameValuePair("username", username);
		helper.addNameValuePair("password", password);
		helper.sendAjax();
	}

	/** A login answer is a JSON object that carries basedata */
	boolean isValidLoginResponse(String response) {
		try {
			return new JSONObject(response).has("basedata");
		} catch (Exception e) {
			return false;
		}
	}

	void handleInvalidResponse() {
		hideProgress();
		new AlertDialog.Builder(this).setMessage(getString(R.string.invalid_login_response))
				.setPositiveButton(android.R.string.ok, new LoginDialogClickListener(this)).show();
	}

	void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/** Another user or site: what was stored for the previous one goes */
	void clearSavedData() {
		deleteDatabase(DatabaseKeys.DatabaseNameKeys.DATABASE_NAME);
		PreferenceHelper.removeKey("STATUS");
		PreferenceHelper.removeKey("STATUS_MESSAGE");
		PreferenceHelper.removeKey("USER_NAME");
		PreferenceHelper.removeKey("CURRENT_CHATROOM_ID");
		PreferenceHelper.removeKey("CURRENT_CHATROOM_PASSWORD");
		PreferenceHelper.removeKey("SELECTED_LANGUAGE_ONO");
	}
}
