/*
 * Maps a JSON reply onto the wrapped CometchatCallbacks. Only "result" equal to "1" calls
 * successCallback. Any other value, a parse error, a missing key, no internet or a request failure
 * all call failCallback. Each reply therefore leads to exactly one of the two calls.
 */
package com.solberix.cc.plugins;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

final class ResultCheckCallback implements VolleyAjaxCallbacks {
    final CometchatCallbacks callbacks;

    ResultCheckCallback(CometchatCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void successCallback(String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            // equals compares strings, so "01" or " 1" fails, for example.
            if (jObject.getString("result").equals("1")) {
                callbacks.successCallback();
            } else {
                callbacks.failCallback();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbacks.failCallback();
        }
    }

    @Override
    public void noInternetCallback() {
        callbacks.failCallback();
    }

    @Override
    public void failCallback(String response) {
        callbacks.failCallback();
    }
}
