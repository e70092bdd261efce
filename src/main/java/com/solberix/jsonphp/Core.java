/*
 * Reads numbered strings of the core language group; a key that is absent yields null.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Language strings shared by all parts of the chat, by number.
 */
public class Core extends Group {

	Core(JSONObject json) {
		super(json);
	}

	public String get41() {
		return text("41");
	}
}
