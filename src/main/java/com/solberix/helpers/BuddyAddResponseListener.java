/*
 * Handles the server's reply to adding a buddy. It clears the shared field map, parses the body as
 * JSON, stores the new buddy, broadcasts a full buddy-list refresh, flags the session, and reports
 * success. Any exception along the way, including a body that is not JSON, reports failure
 * instead.
 */
package com.solberix.helpers;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.models.Buddy;
import com.solberix.utils.SessionData;

import java.util.HashMap;

import org.json.JSONObject;

class BuddyAddResponseListener implements Response.Listener {
  final HashMap map;
  final Context context;
  final CometchatCallbacks callbacks;

  BuddyAddResponseListener(MessageHelper helper, HashMap map, Context context, CometchatCallbacks callbacks) {
    this.map = map;
    this.context = context;
    this.callbacks = callbacks;
  }

  public void onResponse(Object object) {
    processResponse((String) object);
  }

  public void processResponse(String response) {
    // Cleared before parsing, so the map is emptied whether the reply succeeds or fails.
    map.clear();
    try {
      JSONObject addBuddyJSON = new JSONObject(response);
      Buddy.insertNewBuddy(addBuddyJSON);
      Intent intent = new Intent("ONE_ON_ONE_HEARTBEAT_UPDATAION");
      intent.putExtra("REFRESH_FULL_BUDDY_LIST_FRAGMENT", 1);
      context.sendBroadcast(intent);
      SessionData.getInstance().setBuddyListBroadcastMissed(true);
      callbacks.successCallback();
    } catch (Exception e) {
      e.printStackTrace();
      callbacks.failCallback();
    }
  }
}
