/*
 * Opens the main chat screen and closes the login screen once PreferenceHelper.initializeJsonPhp,
 * started from LoginAjaxCallback, reports success.
 */
package com.miveren.chat;

import android.content.Intent;

import com.solberix.interfaces.CometchatCallbacks;

class LoginCometChatCallback implements CometchatCallbacks {
    private final LoginAjaxCallback ajaxCallback;

    LoginCometChatCallback(LoginAjaxCallback ajaxCallback) {
        this.ajaxCallback = ajaxCallback;
    }

    @Override // com.solberix.interfaces.CometchatCallbacks
    public void successCallback() {
        Intent intent = new Intent(this.ajaxCallback.activity, CometChatActivity.class);
        intent.addFlags(32768);
        intent.addFlags(67108864);
        this.ajaxCallback.activity.startActivity(intent);
        this.ajaxCallback.activity.finish();
    }

    /**
     * A failure leaves the login screen open and shows no message.
     */
    @Override // com.solberix.interfaces.CometchatCallbacks
    public void failCallback() {
    }
}
