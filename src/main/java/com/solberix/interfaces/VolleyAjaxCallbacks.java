/*
 * Reports a request's outcome in one of three ways: a response body, no connection, or failure
 * with a body that may be null.
 */
package com.solberix.interfaces;

/**
 * Result of a request sent through VolleyHelper.
 */
public interface VolleyAjaxCallbacks {

	void successCallback(String response);

	void noInternetCallback();

	void failCallback(String response);

	/**
	 * A network error carries no response body.
	 */
	default void failCallback() {
		failCallback((String) null);
	}
}
