package com.solberix.helpers;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.utils.Logger;

import java.util.HashMap;

class BuddyAddErrorListener implements Response.ErrorListener {
  final HashMap map;
  final CometchatCallbacks callbacks;

  BuddyAddErrorListener(MessageHelper helper, HashMap map, CometchatCallbacks callbacks) {
    this.map = map;
    this.callbacks = callbacks;
  }

  /**
   * A network failure reports failure; the caller decides whether to go on without the buddy.
   */
  public void onErrorResponse(VolleyError volleyError) {
    map.clear();
    Logger.error("404 in sending ajax addnewbuddy");
    callbacks.failCallback();
  }
}
