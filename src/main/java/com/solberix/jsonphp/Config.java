/*
 * Reads the transport settings from the config group as raw strings, or null when a key is absent.
 * USECOMET comes back as text, not as a boolean, so it is tested by comparing it with "1".
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Transport settings: the comet (publish/subscribe) keys and whether comet is used ("1").
 */
public class Config extends Group {

	Config(JSONObject json) {
		super(json);
	}

	public String getKEYA() {
		return text("KEYA");
	}

	public String getKEYB() {
		return text("KEYB");
	}

	public String getKEYC() {
		return text("KEYC");
	}

	public String getUSECOMET() {
		return text("USECOMET");
	}

	/**
	 * The WebSync server's URL, on which calls are signalled.
	 */
	public String getWEBSYNCURL() {
		return text("WEBSYNCURL");
	}
}
