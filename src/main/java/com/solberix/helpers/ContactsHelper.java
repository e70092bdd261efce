/*
 * Reads name and number pairs from the contacts provider on a new thread, then posts either the
 * whole list or the error message to the main looper.
 */
package com.solberix.helpers;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.solberix.interfaces.ContactsCallback;
import com.solberix.pojos.ContactPojo;

import java.util.ArrayList;

public class ContactsHelper {

	/**
	 * Reads the phone's contacts (one entry per number, by name) off the main thread; the
	 * callbacks run on the main thread.
	 */
	public static void loadContacts(final Context context, final ContactsCallback callbacks) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<ContactPojo> contacts = new ArrayList<ContactPojo>();
				// Column 0 is the name and column 1 the number; sorting by name puts a contact's
				// several numbers next to each other. A null cursor yields an empty list, and
				// try-with-resources skips closing it.
				try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
						new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME + " ASC")) {
					while (cursor != null && cursor.moveToNext()) {
						contacts.add(new ContactPojo(cursor.getString(0), cursor.getString(1)));
					}
				} catch (final RuntimeException e) {
					mainHandler.post(() -> callbacks.failCallback(e.getMessage()));
					return;
				}
				mainHandler.post(() -> callbacks.successCallback(contacts));
			}
		}).start();
	}
}
