/*
 * A Volley string request whose form fields are the given map, returned as is whenever Volley asks
 * for the body parameters.
 */
package com.solberix.helpers;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class MapStringRequest extends StringRequest {
  MapStringRequest(MessageHelper messageHelper, int method, String url, Response.Listener listener,
      Response.ErrorListener errorListener, HashMap map1) {
    super(method, url, listener, errorListener);
    this.map = map1;
  }

  final HashMap map;

  protected Map getParams() {
    return map;
  }
}
