/*
 * Turns the JSON reply of an AJAX request into a plain success or failure on the wrapped
 * CometchatCallbacks. Only a reply whose "result" string equals "1" counts as success. A parse
 * error, any other value, no internet or a failed request all end in failCallback, so the caller
 * gets exactly one outcome.
 */
package com.solberix.cc.plugins;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

final class AltResultCheckCallback implements VolleyAjaxCallbacks {
    final CometchatCallbacks callbacks;

    AltResultCheckCallback(CometchatCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void successCallback(String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            // A missing "result" key makes getString throw, which the catch below turns into
            // failCallback.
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
