/*
 * Keeps the buddy list in one table, with one row per buddy id. insertNewBuddy merges a server
 * description into any stored row, and save then writes the whole row back with CONFLICT_REPLACE.
 * All reads go through one query helper that sorts by name, ignoring case. unreadCount never comes
 * from the server JSON, so it survives updates only because insertNewBuddy starts from the stored
 * buddy.
 */
package com.solberix.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.keys.DatabaseKeys.ColoumnKeys;
import com.solberix.keys.DatabaseKeys.TableKeys;
import com.solberix.keys.JsonParsingKeys;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A user on the buddy list, as the server last described them, with the count of their messages
 * not read yet.
 */
public class Buddy {

	public long buddyId;
	public String name, avatarURL, link, status, statusMessage;
	public long unreadCount;

	public void save() {
		ContentValues values = new ContentValues();
		values.put(ColoumnKeys.ID, buddyId);
		values.put(ColoumnKeys.NAME, name);
		values.put(ColoumnKeys.AVATAR, avatarURL);
		values.put(ColoumnKeys.LINK, link);
		values.put(ColoumnKeys.STATUS, status);
		values.put(ColoumnKeys.STATUS_MESSAGE, statusMessage);
		values.put(ColoumnKeys.UNREAD_COUNT, unreadCount);
		// CONFLICT_REPLACE deletes any row with the same id before inserting this one, so every
		// column is overwritten. A Buddy built fresh therefore writes unreadCount 0.
		DatabaseHelper.getDatabase().insertWithOnConflict(TableKeys.BUDDIES, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * @return the stored buddy, or null when there is none with this id
	 */
	public static Buddy getBuddyDetails(Long id) {
		List<Buddy> buddies = query(ColoumnKeys.ID + " = ?", new String[] { String.valueOf(id) });
		// The id is the table's primary key, so at most one row matches.
		return buddies.isEmpty() ? null : buddies.get(0);
	}

	/**
	 * @return every stored buddy, by name
	 */
	public static List<Buddy> getAllBuddies() {
		return query(null, null);
	}

	private static List<Buddy> query(String selection, String[] selectionArgs) {
		List<Buddy> buddies = new ArrayList<>();
		Cursor cursor = DatabaseHelper.getDatabase().query(TableKeys.BUDDIES, null, selection, selectionArgs, null,
				null, ColoumnKeys.NAME + " COLLATE NOCASE");
		try {
			while (cursor.moveToNext()) {
				Buddy buddy = new Buddy();
				buddy.buddyId = cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.ID));
				buddy.name = cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.NAME));
				buddy.avatarURL = cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.AVATAR));
				buddy.link = cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.LINK));
				buddy.status = cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.STATUS));
				buddy.statusMessage = cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.STATUS_MESSAGE));
				buddy.unreadCount = cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.UNREAD_COUNT));
				buddies.add(buddy);
			}
		} finally {
			cursor.close();
		}
		return buddies;
	}

	public static void deleteById(long id) {
		// The unread count is removed along with the row; deleting an id that isn't stored changes
		// nothing.
		DatabaseHelper.getDatabase().delete(TableKeys.BUDDIES, ColoumnKeys.ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Stores the buddy the server described (keys id, n, a, l, s, m); a buddy already stored is
	 * updated and keeps its unread count.
	 */
	public static void insertNewBuddy(JSONObject json) throws JSONException {
		long id = json.getLong(JsonParsingKeys.ID);
		// Loading the stored row first carries its unreadCount into the row that save writes; a
		// new buddy starts at 0.
		Buddy buddy = getBuddyDetails(id);
		if (buddy == null) {
			buddy = new Buddy();
			buddy.buddyId = id;
		}
		// getString throws JSONException when the name is missing, so nothing is stored for that
		// buddy.
		buddy.name = json.getString(JsonParsingKeys.NAME);
		// No avatar is null, which image loading takes for "show the placeholder".
		buddy.avatarURL = json.optString(JsonParsingKeys.AVATAR_LINK).isEmpty() ? null
				: json.getString(JsonParsingKeys.AVATAR_LINK);
		// optString gives an empty string, not null, for a missing link or status message.
		buddy.link = json.optString(JsonParsingKeys.LINK);
		// A buddy sent without a status is stored as "offline".
		buddy.status = json.optString(JsonParsingKeys.STATUS, "offline");
		buddy.statusMessage = json.optString(JsonParsingKeys.STATUS_MESSAGE);
		buddy.save();
	}
}
