/*
 * Reads theme colours from the css group as unparsed strings, or null when they are absent.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Colours of the site's theme, as "#RRGGBB".
 */
public class Css extends Group {

	Css(JSONObject json) {
		super(json);
	}

	public String getTabTitleBackground() {
		return text("tab_title_background");
	}
}
