/*
 * Wraps one JSON object that the subclasses read by key. text reads a string value, and part wraps
 * a nested object in another subclass. An absent value becomes null instead of an exception.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

import java.util.function.Function;

/**
 * A part of the server's config JSON. A key the server left out reads as null.
 */
abstract class Group {
	final JSONObject json;

	Group(JSONObject json) {
		this.json = json;
	}

	String text(String key) {
		// When the value is present but is not a string, such as a number, optString returns its
		// text form.
		return json.optString(key, null);
	}

	/**
	 * @return the nested group under key, built by create, or null when it is missing
	 */
	<T> T part(String key, Function<JSONObject, T> create) {
		JSONObject part = json.optJSONObject(key);
		return part == null ? null : create.apply(part);
	}
}
