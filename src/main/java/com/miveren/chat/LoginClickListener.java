/*
 * Handles taps on the login button and the register link. It reads the three fields, clears their
 * errors, records whether this is a registration, normalises the URL and starts a login through
 * the activity. The URL is saved as BASE_URL, and the folder search restarts at attempt 1 with an
 * empty folder, which LoginAjaxCallback advances on failure.
 */
package com.miveren.chat;

import android.text.TextUtils;
import android.view.View;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.jsonphp.JsonPhp;

class LoginClickListener implements View.OnClickListener {

    final LoginActivity activity;

    LoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        String username = this.activity.usernameField.getText().toString().trim();
        String password = this.activity.passwordField.getText().toString().trim();
        String url = this.activity.urlField.getText().toString().trim();
        this.activity.usernameField.setError(null);
        this.activity.passwordField.setError(null);
        this.activity.urlField.setError(null);
        // registering is true only for the register link; LoginAjaxCallback reads it to choose
        // between registration and login.
        this.activity.registering = view.getId() == R.id.textViewUserRegisterLink;
        if (!TextUtils.isEmpty(url)) {
            if (!url.endsWith("/")) {
                url = url + "/";
            }
            if (!url.contains("http://") && !url.contains("https://")) {
                url = "http://" + url;
            }
            PreferenceHelper.save("BASE_URL", url);
            PreferenceHelper.save("COMETCHAT_FOLDER", "");
            this.activity.folderAttempt = 1;
        } else {
            this.activity.lang = JsonPhp.getInstance().getLang();
            if (this.activity.lang != null) {
                this.activity.urlField.setError(this.activity.lang.getMobile().get48());
            } else {
                this.activity.urlField.setError("Invalid URL");
            }
            this.activity.urlField.requestFocus();
        }
        LoginActivity loginActivity = this.activity;
        loginActivity.login(url, username, password);
    }
}
