/*
 * Connects a config download to CometchatCallbacks. Only an answer that parses as a JSON object is
 * saved under JSON_PHP_DATA and reported as success; every other outcome calls failCallback once
 * and leaves the saved copy as it was.
 */
package com.solberix.helpers;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class JsonPhpDownloadCallback implements VolleyAjaxCallbacks {
	final CometchatCallbacks callbacks;

	JsonPhpDownloadCallback(CometchatCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void successCallback(String response) {
		try {
			// Parsed first, so only a JSON object replaces the cached config.
			new JSONObject(response);
		} catch (JSONException e) {
			// Sent through failCallback, so a bad answer is logged like a failed download.
			failCallback(response);
			return;
		}
		PreferenceHelper.save("JSON_PHP_DATA", response);
		callbacks.successCallback();
	}

	@Override
	public void noInternetCallback() {
		// No connection is reported as failure without logging.
		callbacks.failCallback();
	}

	@Override
	public void failCallback(String response) {
		Logger.error("Config download failed");
		callbacks.failCallback();
	}
}
