/*
 * Reads the button, hint and action bar strings of the verify group; each is null when its key is
 * absent.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Strings of the verification code screen.
 */
public class Verify extends Group {

	Verify(JSONObject json) {
		super(json);
	}

	public String getVerifyButton() {
		return text("verify_button");
	}

	public String getResendButton() {
		return text("resend_button");
	}

	public String getFieldHint() {
		return text("field_hint");
	}

	public String getActionbar() {
		return text("actionbar");
	}
}
