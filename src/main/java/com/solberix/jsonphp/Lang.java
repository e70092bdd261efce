/*
 * Second level of the config tree: each getter wraps one named language group from the lang
 * object, or returns null when the server sent none.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * The language strings, in numbered groups.
 */
public class Lang extends Group {

	Lang(JSONObject json) {
		super(json);
	}

	public Mobile getMobile() {
		return part("mobile", Mobile::new);
	}

	public Chatrooms getChatrooms() {
		return part("chatrooms", Chatrooms::new);
	}

	public Core getCore() {
		return part("core", Core::new);
	}

	public Block getBlock() {
		return part("block", Block::new);
	}
}
