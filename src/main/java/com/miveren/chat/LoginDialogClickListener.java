package com.miveren.chat;

import android.content.DialogInterface;

/**
 * Dialog click listener for the LoginActivity; takes no action
 */
class LoginDialogClickListener implements DialogInterface.OnClickListener {

	final LoginActivity loginActivity;
	LoginDialogClickListener(LoginActivity loginActivity) {
		this.loginActivity = loginActivity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
