/*
 * Keeps announcements in their own table, with a read flag on each row. save inserts each id only
 * once, with the flag cleared. getUnseenCount counts the rows still unread, and markAllSeen sets
 * the flag on every row. The count is not capped like the list, so it can include rows that
 * getAllAnnouncements does not return.
 */
package com.solberix.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.keys.DatabaseKeys.ColoumnKeys;
import com.solberix.keys.DatabaseKeys.QueryParamsKeys;
import com.solberix.keys.DatabaseKeys.TableKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * A message from the site to all its users, stored unseen until the user sees the announcements.
 */
public class Announcement {

	public Long announcementId;
	public String message;
	public long sentTimestamp;

	public Announcement(Long announcementId, String message, long sentTimestamp) {
		this.announcementId = announcementId;
		this.message = message;
		this.sentTimestamp = sentTimestamp;
	}

	/**
	 * @return false when this announcement was stored before
	 */
	public boolean save() {
		ContentValues values = new ContentValues();
		values.put(ColoumnKeys.ID, announcementId);
		values.put(ColoumnKeys.MESSAGE, message);
		values.put(ColoumnKeys.SENT, sentTimestamp);
		// A new row always starts unseen, with 0.
		values.put(DatabaseHelper.quote(ColoumnKeys.READ), 0);
		// CONFLICT_IGNORE keeps the stored row, including its read flag, when the id already
		// exists, and insertWithOnConflict then returns -1.
		return DatabaseHelper.getDatabase().insertWithOnConflict(TableKeys.ANNOUNCEMENTS, null, values,
				SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	/**
	 * @return the last MESSAGE_LIMIT announcements, newest first
	 */
	public static List<Announcement> getAllAnnouncements() {
		List<Announcement> announcements = new ArrayList<>();
		// Ordered by id rather than by sent time, so newest means the highest id.
		Cursor cursor = DatabaseHelper.getDatabase().query(TableKeys.ANNOUNCEMENTS, null, null, null, null, null,
				ColoumnKeys.ID + " DESC", QueryParamsKeys.MESSAGE_LIMIT);
		try {
			while (cursor.moveToNext()) {
				announcements.add(new Announcement(cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.ID)),
						cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.MESSAGE)),
						cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.SENT))));
			}
		} finally {
			cursor.close();
		}
		return announcements;
	}

	public static int getUnseenCount() {
		Cursor cursor = DatabaseHelper.getDatabase().query(TableKeys.ANNOUNCEMENTS, new String[] { "COUNT(*)" },
				DatabaseHelper.quote(ColoumnKeys.READ) + " = ?", new String[] { "0" }, null, null, null);
		try {
			// COUNT(*) always yields exactly one row, so moveToFirst always succeeds; an empty
			// table gives 0.
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	public static void markAllSeen() {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.quote(ColoumnKeys.READ), 1);
		// There is no where clause, so every row is set to 1, whether it was read or not.
		DatabaseHelper.getDatabase().update(TableKeys.ANNOUNCEMENTS, values, null, null);
	}
}
