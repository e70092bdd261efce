/*
 * Handles a successful response for a VolleyHelper by clearing that helper's fields, then passing
 * the raw body to its callbacks if any are set.
 */
package com.solberix.helpers;

import com.android.volley.Response;

class VolleyResponseListener implements Response.Listener {
  final VolleyHelper helper;

  VolleyResponseListener(VolleyHelper volleyHelper) {
    this.helper = volleyHelper;
  }

  public void onResponse(Object object) {
    handleSuccess((String) object);
  }

  public void handleSuccess(String response) {
        helper.params.clear();
        if (helper.callbacks != null) {
            helper.callbacks.successCallback(response);
        }

  }
}
