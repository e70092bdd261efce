/*
 * Reads numbered strings from the block language group; a key the server left out gives null.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Language strings of blocking users, by number.
 */
public class Block extends Group {

	Block(JSONObject json) {
		super(json);
	}

	public String get3() {
		return text("3");
	}

	public String get6() {
		return text("6");
	}
}
