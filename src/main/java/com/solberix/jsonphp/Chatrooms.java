/*
 * Reads numbered strings from the chatrooms language group. Each getter reads its own key through
 * Group.text, so a key the server left out returns null rather than throwing.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Language strings of the chatrooms, by number.
 */
public class Chatrooms extends Group {

	/**
	 * Package-private; Lang.getChatrooms builds it from the object under "chatrooms".
	 */
	Chatrooms(JSONObject json) {
		super(json);
	}

	public String get21() {
		return text("21");
	}

	public String get23() {
		return text("23");
	}

	public String get26() {
		return text("26");
	}

	public String get32() {
		return text("32");
	}

	public String get36() {
		return text("36");
	}

	public String get37() {
		return text("37");
	}

	public String get38() {
		return text("38");
	}

	public String get50() {
		return text("50");
	}

	public String get55() {
		return text("55");
	}

	public String get56() {
		return text("56");
	}
}
