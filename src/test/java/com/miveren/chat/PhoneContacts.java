/*
 * A test ContentProvider registered at the contacts authority that answers every query with the
 * same name and number rows. The query URI, selection and sort order do not change the answer.
 * install fills the static rows and registers the provider, so it must run before the code under
 * test reads contacts. Inserts, updates and deletes change nothing.
 */
package com.miveren.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** The phone's contacts for a test: answers every query at the contacts authority with rows */
public class PhoneContacts extends ContentProvider {

	private static String[][] rows;

	/** @param contacts name, number, name, number, ... */
	static void install(String... contacts) {
		// An odd count drops the last unpaired value because the division rounds down, so five
		// values give two rows.
		rows = new String[contacts.length / 2][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new String[] { contacts[2 * i], contacts[2 * i + 1] };
		}
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Columns come from the caller's projection and each row is placed by position, so the
		// caller must ask for exactly two columns, name first and number second.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (String[] row : rows) {
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
