/*
 * Holds a fixed English message for when no internet connection is available.
 */
package com.solberix.utils;

/**
 * Texts used where the server's language strings are not loaded.
 */
public class StaticMembers {

	public static final String PLEASE_CHECK_YOUR_INTERNET = "Please check your internet connection";
}
