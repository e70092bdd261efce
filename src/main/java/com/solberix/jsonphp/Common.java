/*
 * Reads the complete_action string of the new_mobile common group, or null when it is absent.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Strings shared by the registration screens.
 */
public class Common extends Group {

	Common(JSONObject json) {
		super(json);
	}

	public String getCompleteAction() {
		return text("complete_action");
	}
}
