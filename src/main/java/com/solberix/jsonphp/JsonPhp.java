/*
 * Root of the config tree. It is rebuilt from the cached preference text whenever that text
 * changes, so readers see the latest download. Each getter wraps one top-level group, or returns
 * null when that group is absent.
 */
package com.solberix.jsonphp;

import com.solberix.helpers.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's config, style and language strings, as last downloaded by
 * PreferenceHelper.initializeJsonPhp and cached in the preference JSON_PHP_DATA. Before any
 * download every part is null.
 */
public class JsonPhp extends Group {

	private static JsonPhp instance;
	private final String source;

	private JsonPhp(String source) throws JSONException {
		// An empty cache becomes an empty object, so every group reads as null instead of failing
		// to parse.
		super(source.isEmpty() ? new JSONObject() : new JSONObject(source));
		this.source = source;
	}

	public static synchronized JsonPhp getInstance() {
		String cached = PreferenceHelper.get("JSON_PHP_DATA");
		// Compares the whole cached text on each call. A new download replaces the instance on the
		// next read, and an unchanged cache reuses it.
		if (instance == null || !instance.source.equals(cached)) {
			try {
				instance = new JsonPhp(cached);
			} catch (JSONException e) {
				// Unchecked, so callers need not handle corrupt cache text.
				throw new IllegalStateException("Cached config is not JSON", e);
			}
		}
		return instance;
	}

	public Config getConfig() {
		return part("config", Config::new);
	}

	public Css getCss() {
		return part("css", Css::new);
	}

	public Lang getLang() {
		return part("lang", Lang::new);
	}

	public MobileTheme getMobileTheme() {
		return part("mobile_theme", MobileTheme::new);
	}

	public NewMobile getNewMobile() {
		return part("new_mobile", NewMobile::new);
	}
}
