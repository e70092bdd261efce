/*
 * Reads the login screen colours from the mobile_theme group as unparsed strings, or null when the
 * server left them out.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Colours of the app's screens, as "#RRGGBB".
 */
public class MobileTheme extends Group {

	MobileTheme(JSONObject json) {
		super(json);
	}

	public String getLoginButtonPressed() {
		return text("login_button_pressed");
	}

	public String getLoginForeground() {
		return text("login_foreground");
	}
}
