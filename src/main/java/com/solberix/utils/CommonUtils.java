/*
 * Static helpers for network state, UTF-8 Base64 encoding, the screen size class, timestamp
 * formatting, and translation through a server request whose reply reaches the caller's callbacks.
 * Connectivity and translation reach Android through PreferenceHelper's context. Translation reads
 * the chosen language from the preferences on every call.
 */
package com.solberix.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) PreferenceHelper.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the NetworkInfo is null, which counts as offline.
		return network != null && network.isConnected();
	}

	public static byte[] encodeBase64(String text) {
		// NO_WRAP keeps the Base64 of the UTF-8 bytes on one line.
		return Base64.encode(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * The screen size class: Configuration.SCREENLAYOUT_SIZE_SMALL, _NORMAL, _LARGE or _XLARGE.
	 */
	public static int getScreenType(Context context) {
		// The mask drops every screenLayout bit except the size class.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * @param timestamp milliseconds since the epoch
	 */
	public static String convertTimestampToDate(long timestamp) {
		// A fresh formatter is made on each call, so no two threads share one. It uses the 12-hour
		// clock and the device's locale and time zone.
		return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(timestamp));
	}

	public static boolean isTranslationOn() {
		return !PreferenceHelper.get("SELECTED_LANGUAGE_ONO").isEmpty();
	}

	/**
	 * Translates text into the language chosen in the settings; callbacks get the translated text.
	 */
	public static void translate(String text, VolleyAjaxCallbacks callbacks) {
		VolleyHelper volleyHelper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getTranslateURL(),
				new TranslationCallback(callbacks));
		volleyHelper.addNameValuePair("text", text);
		volleyHelper.addNameValuePair("lang", PreferenceHelper.get("SELECTED_LANGUAGE_ONO"));
		volleyHelper.sendAjax();
	}
}
