/*
 * Holds one request's callbacks in a non-final field, for CallbacksForwarder to read when the
 * answer comes.
 */
package com.solberix.helpers;

import com.solberix.interfaces.CometchatCallbacks;

/**
 * The callbacks of one request in flight; CallbacksForwarder reads them when the answer comes.
 */
class CallbacksHolder {
	CometchatCallbacks callbacks;

	CallbacksHolder(CometchatCallbacks callbacks) {
		this.callbacks = callbacks;
	}
}
