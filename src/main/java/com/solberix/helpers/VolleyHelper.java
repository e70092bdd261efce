/*
 * Builds form requests and queues them on one shared Volley queue. Callers add name-value pairs,
 * then call sendAjax. When connected, it adds session and fixed fields and queues the request.
 * Otherwise it clears the fields and reports no internet. Success and failure both clear the
 * fields and notify the callbacks if they are set.
 */
package com.solberix.helpers;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

import java.util.HashMap;
import java.util.Map;

public class VolleyHelper {

	VolleyAjaxCallbacks callbacks;
	HashMap params = new HashMap();
	private String url;
	/**
	 * Static and created once, so every instance shares one queue; each constructor reassigns it
	 * with that same queue.
	 */
	private static RequestQueue requestQueue;
	/**
	 * Used as the Volley request method; 1 is Volley's POST, so by default the fields go in the
	 * body.
	 */
	private int requestType = 1;
	private boolean callbackEnabled = true;
	
	public VolleyHelper(Context context, String url,
			VolleyAjaxCallbacks callbacks) {
		this.url = url;
		this.callbacks = callbacks;
		requestQueue = getQueueInstance(context);
	}

	public VolleyHelper(Context context, String url) {
		this.url = url;
		requestQueue = getQueueInstance(context);
	}

	public static synchronized RequestQueue getQueueInstance(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}

		return requestQueue;
	}

	/**
	 * A null value becomes an empty string, so the field is still sent; a repeated key overwrites
	 * the earlier value.
	 */
	public void addNameValuePair(String key, String value) {
		if (value == null) {
			params.put(key, "");
		} else {
			params.put(key, value);
		}
	}

	public void addNameValuePair(String key, Integer value) {
		if (value == null) {
			params.put(key, "");
		} else {
			params.put(key, String.valueOf(value));
		}
	}

	public void addNameValuePair(String key, Long value) {
		if (value == null) {
			params.put(key, "");
		} else {
			params.put(key, String.valueOf(value));
		}
	}

	public void sendAjax() {
		if (CommonUtils.isConnected()) {
			params.put("basedata",
					SessionData.getInstance().getBaseData());
			params.put("callbackfn", "mobileapp");
			params.put("v2", "1");
			params.put("v3", "1");
			if(callbackEnabled){
				// Callback name made unique with the current time
				params.put("callback",
					"jqcc17108543446448165930_" + System.currentTimeMillis());
			}
			StringRequest stringRequest = new StringRequest(requestType, url,
					new VolleyResponseListener(this), new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							params.clear();
							Logger.error("404 in sending ajax");
							if (callbacks != null) {
								callbacks.failCallback();
							}
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					return params;
				}
			};
			// Zero retries, so a failed request goes straight to the error listener without being
			// resent.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0,
          1f));
			requestQueue.add(stringRequest);
		} else {
			// The fields are dropped even though nothing was sent, so this instance starts empty
			// next time.
			params.clear();
			if (callbacks != null) {
				callbacks.noInternetCallback();
			}
		}
	}
	
	public void sendCallBack(Boolean value) {
		this.callbackEnabled = value;
	}
	
	
	public void setRequestType(int type) {
		this.requestType = type;
	}
}
