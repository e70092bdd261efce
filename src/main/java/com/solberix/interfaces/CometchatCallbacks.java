/*
 * Reports a task's outcome through one of two calls that carry no data.
 */
package com.solberix.interfaces;

/**
 * Result of a task that reports only whether it worked, e.g. loading the server's config.
 */
public interface CometchatCallbacks {

	void successCallback();

	void failCallback();
}
