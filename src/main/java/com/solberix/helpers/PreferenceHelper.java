/*
 * Static access to one private SharedPreferences file. initialize must run before any other
 * method; until then preferences is null and every read or write fails. Writes use apply, so they
 * are seen by get at once and reach disk later. cleanUp is the logout step that clears all but the
 * keys in KEPT_AFTER_LOGOUT.
 */
package com.solberix.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solberix.factories.URLFactory;
import com.solberix.interfaces.CometchatCallbacks;

import java.util.Arrays;
import java.util.List;

/**
 * The app's saved settings: string values in one SharedPreferences file, on the context given
 * once at start-up by initialize.
 */
public class PreferenceHelper {

	private static final String PREFERENCES_NAME = "chat_preferences";
	/**
	 * Kept by cleanUp: the site and its install folder, the remember-me login, the identity of the
	 * last login (LoginActivity compares it to decide whether saved data is stale) and the site's config.
	 */
	private static final List<String> KEPT_AFTER_LOGOUT = Arrays.asList("BASE_URL", "COMETCHAT_FOLDER", "USERNAME", "PASSWORD",
			"REMEMBER_ME", "BASE_DATA", "OLD_LOGIN_URL", "JSON_PHP_DATA");
	private static Context context;
	private static SharedPreferences preferences;

	public static void initialize(Context appContext) {
		// The application context is kept, so no activity is held by this static field.
		context = appContext.getApplicationContext();
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static Context getContext() {
		return context;
	}

	public static void save(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	/**
	 * @return the saved value, or "" when the key is missing
	 */
	public static String get(String key) {
		// A saved "" and a missing key look the same here; contains tells them apart.
		return preferences.getString(key, "");
	}

	public static boolean contains(String key) {
		return preferences.contains(key);
	}

	public static void removeKey(String key) {
		preferences.edit().remove(key).apply();
	}

	/**
	 * Logout: drops everything that belongs to the session.
	 */
	public static void cleanUp() {
		SharedPreferences.Editor editor = preferences.edit();
		// getAll returns a snapshot, so removing keys through the editor during the loop does not
		// disturb it; all removals are applied together.
		for (String key : preferences.getAll().keySet()) {
			if (!KEPT_AFTER_LOGOUT.contains(key)) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	/**
	 * Downloads the server's config and language strings. Success: they are cached in
	 * JSON_PHP_DATA (where JsonPhp reads them) and callbacks.successCallback runs. A failure, no
	 * connection or an answer that is not the config leaves the cached copy (if any) in use and
	 * calls callbacks.failCallback.
	 */
	public static void initializeJsonPhp(int screenType, CometchatCallbacks callbacks) {
		VolleyHelper volleyHelper = new VolleyHelper(context, URLFactory.getConfigURL(),
				new JsonPhpDownloadCallback(callbacks));
		// screen_type is sent exactly as the caller gave it.
		volleyHelper.addNameValuePair("screen_type", screenType);
		volleyHelper.sendAjax();
	}
}
