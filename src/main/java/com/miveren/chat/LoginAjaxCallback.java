/*
 * Handles the server's reply to a login or registration request from LoginActivity. An HTML reply
 * or a failed request moves on to the next likely chat folder and calls login again with the same
 * URL and credentials. After the last folder, the URL field is marked in error and the attempt
 * count is reset. A valid reply either opens phone-number registration or, for a login, checks
 * basedata, stores session and preference values and opens the main chat screen.
 */
package com.miveren.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;
import com.solberix.utils.StaticMembers;

import java.util.regex.Pattern;

import org.json.JSONObject;

class LoginAjaxCallback implements VolleyAjaxCallbacks {

    final LoginActivity activity;
    private final String username;
    private final String password;
    /**
     * The credentials and URL are kept so failCallback can call login again with the same values
     * for the next folder.
     */
    private final String url;

    LoginAjaxCallback(LoginActivity activity, String username, String password, String url) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.url = url;
    }

    @Override // com.solberix.interfaces.VolleyAjaxCallbacks
    public void successCallback(String str) {
        try {
            Logger.error("Login resp received");
            // An HTML response means the chat folder was not found at this URL
            if (Pattern.compile(".*\\<[^>]+>.*", 32).matcher(str).matches()) {
                // The pattern must match the whole reply, so a body holding any tag, such as
                // <html>, counts as HTML and goes to the folder retry.
                failCallback(str);
            } else if (this.activity.registering && this.activity.isValidLoginResponse(str)) {
                // The site's install folder is found: the registration goes there
                this.activity.hideProgress();
                this.activity.startActivity(new Intent(this.activity, PhoneNumberActivity.class));
            } else if (this.activity.isValidLoginResponse(str)) {
                // A basedata of "0" or empty counts as a rejected login: the password is wiped and
                // both fields show an error.
                String string = new JSONObject(str).getString("basedata");
                if ("0".equalsIgnoreCase(string) || TextUtils.isEmpty(string)) {
                    this.activity.hideProgress();
                    this.activity.passwordField.setText("");
                    this.activity.usernameField.requestFocus();
                    this.activity.lang = JsonPhp.getInstance().getLang();
                    if (this.activity.lang != null) {
                        this.activity.usernameField.setError(this.activity.lang.getMobile().get49());
                        this.activity.passwordField.setError(this.activity.lang.getMobile().get50());
                        return;
                    }
                    this.activity.usernameField.setError("Check your username");
                    this.activity.passwordField.setError("Check your password");
                } else {
                    // A basedata that differs from the stored one, or a login URL that differs
                    // from the last one, clears saved data. Both checks must run before BASE_DATA
                    // is saved below, or the comparison would always match.
                    SessionData.getInstance().setBaseData(string);
                    if (PreferenceHelper.contains("BASE_DATA") && !string.equalsIgnoreCase(PreferenceHelper.get("BASE_DATA"))) {
                        this.activity.clearSavedData();
                    }
                    if (!PreferenceHelper.get("OLD_LOGIN_URL").equalsIgnoreCase(URLFactory.getLoginURL())) {
                        PreferenceHelper.save("OLD_LOGIN_URL", URLFactory.getLoginURL());
                        this.activity.clearSavedData();
                    }
                    PreferenceHelper.save("BASE_DATA", string);
                    // With remember-me off, any credentials saved by an earlier login are removed.
                    if (this.activity.rememberMeCheckBox.isChecked()) {
                        PreferenceHelper.save("USERNAME", this.username);
                        PreferenceHelper.save("PASSWORD", this.password);
                        PreferenceHelper.save("REMEMBER_ME", "1");
                    } else {
                        PreferenceHelper.removeKey("USERNAME");
                        PreferenceHelper.removeKey("PASSWORD");
                        PreferenceHelper.removeKey("REMEMBER_ME");
                    }
                    PreferenceHelper.save("LOGGED_IN", "1");
                    if (TextUtils.isEmpty("http://chat.example/")) {
                        PreferenceHelper.initializeJsonPhp(CommonUtils.getScreenType(this.activity.getApplicationContext()), new LoginCometChatCallback(this));
                        return;
                    }
                    // Opens the main chat screen and finishes the login screen.
                    Intent intent = new Intent(this.activity, CometChatActivity.class);
                    intent.addFlags(32768);
                    intent.addFlags(67108864);
                    this.activity.startActivity(intent);
                    this.activity.finish();
                }
            } else {
                // A reply that is neither HTML nor valid goes to the activity's own handler, not
                // the folder retry.
                this.activity.handleInvalidResponse();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // com.solberix.interfaces.VolleyAjaxCallbacks
    public void noInternetCallback() {
        // No connection shows a message and hides progress without trying another folder.
        if (this.activity.lang != null) {
            Toast.makeText(this.activity, this.activity.lang.getMobile().get24(), 0).show();
        } else {
            Toast.makeText(this.activity, StaticMembers.PLEASE_CHECK_YOUR_INTERNET, 0).show();
        }
        this.activity.hideProgress();
    }

    @Override // com.solberix.interfaces.VolleyAjaxCallbacks
    public void failCallback(String str) {
        // Try the usual chat install folders one after another before giving up
        if (this.activity.folderAttempt == 1) {
            // For example, attempt 1 saves cometchat/ and sets 2, so the next failure tries chat/
            // and then plugins/cometchat/. Attempt 4, or any other value, clears the folder, shows
            // the URL error and resets to 1.
            PreferenceHelper.save("COMETCHAT_FOLDER", "cometchat/");
            this.activity.folderAttempt = 2;
            this.activity.login(this.url, this.username, this.password);
        } else if (this.activity.folderAttempt == 2) {
            PreferenceHelper.save("COMETCHAT_FOLDER", "chat/");
            this.activity.folderAttempt = 3;
            this.activity.login(this.url, this.username, this.password);
        } else if (this.activity.folderAttempt == 3) {
            PreferenceHelper.save("COMETCHAT_FOLDER", "plugins/cometchat/");
            this.activity.folderAttempt = 4;
            this.activity.login(this.url, this.username, this.password);
        } else {
            PreferenceHelper.save("COMETCHAT_FOLDER", "");
            this.activity.lang = JsonPhp.getInstance().getLang();
            if (this.activity.lang != null) {
                this.activity.urlField.setError(this.activity.lang.getMobile().get51());
            } else {
                this.activity.urlField.setError("Please check the URL");
            }
            this.activity.folderAttempt = 1;
            this.activity.hideProgress();
        }
    }
}
