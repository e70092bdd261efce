/*
 * Wraps another VolleyAjaxCallbacks so that a translation reply reaches it as plain text, while
 * no-internet and failure events are passed straight through.
 */
package com.solberix.utils;

import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

final class TranslationCallback implements VolleyAjaxCallbacks {
    final VolleyAjaxCallbacks callback;

    TranslationCallback(VolleyAjaxCallbacks callback) {
        this.callback = callback;
    }

    @Override
    public void successCallback(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // For {"data":{"translations":[{"translatedText":"Hola"}]}} this yields Hola; a
            // non-JSON body, a missing key or an empty array throws.
            String translatedText = jsonObject.getJSONObject("data").getJSONArray("translations").getJSONObject(0).getString("translatedText");
            callback.successCallback(translatedText);
        } catch (Exception e) {
            // The wrapped callback gets the raw response, not the exception.
            callback.failCallback(response);
        }
    }

    @Override
    public void noInternetCallback() {
        callback.noInternetCallback();
    }

    @Override
    public void failCallback(String response) {
        callback.failCallback(response);
    }
}
