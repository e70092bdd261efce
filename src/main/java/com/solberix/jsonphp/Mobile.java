/*
 * Reads the numbered strings of the mobile language group. Each getter reads the key that matches
 * its number and returns null when that key is absent.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Language strings of the mobile app, by number.
 */
public class Mobile extends Group {

	/**
	 * Package-private like every Group constructor; Lang.getMobile builds it from the object under
	 * "mobile".
	 */
	Mobile(JSONObject json) {
		super(json);
	}

	public String get24() {
		return text("24");
	}

	public String get32() {
		return text("32");
	}

	public String get35() {
		return text("35");
	}

	public String get48() {
		return text("48");
	}

	public String get49() {
		return text("49");
	}

	public String get50() {
		return text("50");
	}

	public String get51() {
		return text("51");
	}

	public String get63() {
		return text("63");
	}

	public String get64() {
		return text("64");
	}

	public String get67() {
		return text("67");
	}

	public String get69() {
		return text("69");
	}

	public String get70() {
		return text("70");
	}

	public String get71() {
		return text("71");
	}

	public String get73() {
		return text("73");
	}

	public String get80() {
		return text("80");
	}
}
