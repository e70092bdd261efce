/*
 * Reads the loader and invalid_phone strings of the phone group; either is null when the server
 * left it out.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Strings of the phone number screen.
 */
public class Phone extends Group {

	Phone(JSONObject json) {
		super(json);
	}

	public String getLoader() {
		return text("loader");
	}

	public String getInvalidPhone() {
		return text("invalid_phone");
	}
}
