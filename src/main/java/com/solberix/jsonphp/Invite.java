/*
 * Reads the contacts_hint string of the invite group, or null when it is absent.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Strings of the invite via SMS screen.
 */
public class Invite extends Group {

	Invite(JSONObject json) {
		super(json);
	}

	public String getContactsHint() {
		return text("contacts_hint");
	}
}
