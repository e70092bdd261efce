/*
 * Collects the registration and invite string groups. Each getter wraps one nested object of
 * new_mobile in its own class and returns null when that object is absent, so each level needs a
 * null check.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * String groups of the registration and invite screens.
 */
public class NewMobile extends Group {

	NewMobile(JSONObject json) {
		super(json);
	}

	public Common getCommon() {
		return part("common", Common::new);
	}

	public Verify getVerify() {
		return part("verify", Verify::new);
	}

	public Phone getPhone() {
		return part("phone", Phone::new);
	}

	public Profile getProfile() {
		return part("profile", Profile::new);
	}

	public Invite getInvite() {
		return part("invite", Invite::new);
	}
}
