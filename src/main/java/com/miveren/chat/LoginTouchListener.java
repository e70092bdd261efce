/*
 * Recolours the login button while it is touched, using colours from the mobile theme when
 * present. Touch actions 0 and 2 apply the pressed colour to the text and, as a multiply filter,
 * to the background. Any other action restores the normal colours. It returns false, so the touch
 * still reaches the button's own handling and clicks still fire.
 */
package com.miveren.chat;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.MobileTheme;

class LoginTouchListener implements View.OnTouchListener {

    final LoginActivity activity;

    LoginTouchListener(LoginActivity activity) {
        this.activity = activity;
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        MobileTheme mobileTheme = JsonPhp.getInstance().getMobileTheme();
        if (motionEvent.getAction() == 0 || motionEvent.getAction() == 2) {
            // Without a theme or a pressed colour, one app colour resource is used for both text
            // and background.
            if (mobileTheme == null || mobileTheme.getLoginButtonPressed() == null) {
                this.activity.loginButton.setTextColor(this.activity.getResources().getColor(2131165195));
                this.activity.loginButton.getBackground().setColorFilter(this.activity.getResources().getColor(2131165195), PorterDuff.Mode.MULTIPLY);
            } else {
                this.activity.loginButton.getBackground().setColorFilter(Color.parseColor(mobileTheme.getLoginButtonPressed()), PorterDuff.Mode.MULTIPLY);
                this.activity.loginButton.setTextColor(Color.parseColor(mobileTheme.getLoginButtonPressed()));
            }
        } else if (mobileTheme == null || mobileTheme.getLoginForeground() == null) {
            // With no theme foreground colour, release restores white text and removes the
            // background filter entirely.
            this.activity.loginButton.setTextColor(this.activity.getResources().getColor(R.color.white));
            this.activity.loginButton.getBackground().clearColorFilter();
        } else {
            this.activity.loginButton.getBackground().setColorFilter(Color.parseColor(mobileTheme.getLoginForeground()), PorterDuff.Mode.MULTIPLY);
            this.activity.loginButton.setTextColor(Color.parseColor(mobileTheme.getLoginForeground()));
        }
        return false;
    }
}
