/*
 * Reads the loader and err_username strings of the profile group; either is null when the server
 * left it out.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Strings of the create profile screen.
 */
public class Profile extends Group {

	Profile(JSONObject json) {
		super(json);
	}

	public String getLoader() {
		return text("loader");
	}

	public String getErrUsername() {
		return text("err_username");
	}
}
