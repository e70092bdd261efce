/*
 * Hands the caller either the loaded contacts list or an error text.
 */
package com.solberix.interfaces;

import java.util.ArrayList;

/**
 * Result of loading the phone's contacts.
 */
public interface ContactsCallback {

	void successCallback(ArrayList contacts);

	void failCallback(String error);
}
