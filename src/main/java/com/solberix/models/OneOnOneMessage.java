/*
 * Stores one-to-one messages in the cometchat table. Each message has a local autoincrement row id
 * and the server's id. The first save inserts the row and keeps its row id, so later saves update
 * that row. A conversation is found by matching the from/to pair in both directions. All lookups
 * go through one query capped at MESSAGE_LIMIT rows, newest first.
 */
package com.solberix.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.solberix.keys.DatabaseKeys.ColoumnKeys;
import com.solberix.keys.DatabaseKeys.QueryParamsKeys;
import com.solberix.keys.DatabaseKeys.TableKeys;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A message between the user and one buddy. Types seen: "6" video sent, "7" image not downloaded
 * yet, "8" and "9" image downloaded; plain text has "10".
 */
public class OneOnOneMessage {

	/** Row id, null until first saved. */
	public Long id;
	/** The server's id of the message, 0 while it is not sent yet. */
	public long remoteId;
	public long from, to;
	public String message;
	public long sentTimestamp;
	/** 1 when the user sent it. */
	public int self;
	public int read;
	public String type;
	public String imageUrl;
	/** Which path stored it: 0 this device, 1 the heartbeat, 2 comet. */
	public int insertedBy;

	/**
	 * The row id is set by query or save, not here.
	 */
	public OneOnOneMessage(long remoteId, long from, long to, String message, long sentTimestamp, int self,
			int read, String type, String imageUrl, int insertedBy) {
		this.remoteId = remoteId;
		this.from = from;
		this.to = to;
		this.message = message;
		this.sentTimestamp = sentTimestamp;
		this.self = self;
		this.read = read;
		this.type = type;
		this.imageUrl = imageUrl;
		this.insertedBy = insertedBy;
	}

	public void save() {
		ContentValues values = new ContentValues();
		values.put(ColoumnKeys.REMOTE_MESSAGE_ID, remoteId);
		values.put(DatabaseHelper.quote(ColoumnKeys.FROM), from);
		values.put(DatabaseHelper.quote(ColoumnKeys.TO), to);
		values.put(ColoumnKeys.MESSAGE, message);
		values.put(ColoumnKeys.SENT, sentTimestamp);
		values.put(ColoumnKeys.SELF, self);
		values.put(DatabaseHelper.quote(ColoumnKeys.READ), read);
		values.put(ColoumnKeys.MESSAGE_TYPE, type);
		values.put(ColoumnKeys.IMAGE_URL, imageUrl);
		values.put(ColoumnKeys.MESSAGE_INSERTED_BY, insertedBy);
		if (id == null) {
			// Keeping the returned row id makes the next save an update of this row.
			id = DatabaseHelper.getDatabase().insert(TableKeys.COMETCHAT, null, values);
		} else {
			// Every column is rewritten, so, for example, setting read to 1 and saving marks this
			// one row.
			DatabaseHelper.getDatabase().update(TableKeys.COMETCHAT, values, ColoumnKeys.ID + " = ?",
					new String[] { String.valueOf(id) });
		}
	}

	/**
	 * @return the last MESSAGE_LIMIT messages between the two users, oldest first
	 */
	public static ArrayList<OneOnOneMessage> getAllMessages(long myId, long buddyId) {
		// The arguments bind in order, myId, buddyId, buddyId, myId, to cover both directions; for
		// example, ids 3 and 8 match 3→8 and 8→3 but not 3→5.
		ArrayList<OneOnOneMessage> messages = query("(" + DatabaseHelper.quote(ColoumnKeys.FROM) + " = ? AND "
				+ DatabaseHelper.quote(ColoumnKeys.TO) + " = ?) OR (" + DatabaseHelper.quote(ColoumnKeys.FROM)
				+ " = ? AND " + DatabaseHelper.quote(ColoumnKeys.TO) + " = ?)", String.valueOf(myId),
				String.valueOf(buddyId), String.valueOf(buddyId), String.valueOf(myId));
		// The newest rows are chosen first and then reversed, so the oldest of them comes first in
		// the list.
		Collections.reverse(messages);
		return messages;
	}

	/**
	 * @param id the row id
	 * @return the message, or null
	 */
	public static OneOnOneMessage findById(String id) {
		// The id is bound as text; a string that isn't a number matches no row.
		ArrayList<OneOnOneMessage> messages = query(ColoumnKeys.ID + " = ?", id);
		return messages.isEmpty() ? null : messages.get(0);
	}

	/**
	 * @return the message the server knows under this id from this sender, or null
	 */
	public static OneOnOneMessage findByRemoteId(long remoteId, long from) {
		// Matched together with the sender. An unsent message has remote id 0, so searching for 0
		// returns that sender's newest unsent message.
		ArrayList<OneOnOneMessage> messages = query(ColoumnKeys.REMOTE_MESSAGE_ID + " = ? AND "
				+ DatabaseHelper.quote(ColoumnKeys.FROM) + " = ?", String.valueOf(remoteId), String.valueOf(from));
		return messages.isEmpty() ? null : messages.get(0);
	}

	/** Deletes this device's copy of the messages between the two users */
	public static void deleteConversation(long myId, long buddyId) {
		// One placeholder pair is used twice; the arguments follow getAllMessages' order, so
		// messages in both directions are deleted.
		String pair = "(" + DatabaseHelper.quote(ColoumnKeys.FROM) + " = ? AND " + DatabaseHelper.quote(ColoumnKeys.TO) + " = ?)";
		DatabaseHelper.getDatabase().delete(TableKeys.COMETCHAT, pair + " OR " + pair, new String[] { String.valueOf(myId),
				String.valueOf(buddyId), String.valueOf(buddyId), String.valueOf(myId) });
	}

	/** Newest first. */
	private static ArrayList<OneOnOneMessage> query(String selection, String... selectionArgs) {
		ArrayList<OneOnOneMessage> messages = new ArrayList<>();
		// The cap also applies to findById and findByRemoteId, which read only get(0). Ordering by
		// row id makes get(0) the newest match.
		Cursor cursor = DatabaseHelper.getDatabase().query(TableKeys.COMETCHAT, null, selection, selectionArgs,
				null, null, ColoumnKeys.ID + " DESC", QueryParamsKeys.MESSAGE_LIMIT);
		try {
			while (cursor.moveToNext()) {
				OneOnOneMessage message = new OneOnOneMessage(
						cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.REMOTE_MESSAGE_ID)),
						cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.FROM)),
						cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.TO)),
						cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.MESSAGE)),
						cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.SENT)),
						cursor.getInt(cursor.getColumnIndexOrThrow(ColoumnKeys.SELF)),
						cursor.getInt(cursor.getColumnIndexOrThrow(ColoumnKeys.READ)),
						cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.MESSAGE_TYPE)),
						cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.IMAGE_URL)),
						cursor.getInt(cursor.getColumnIndexOrThrow(ColoumnKeys.MESSAGE_INSERTED_BY)));
				// Columns are read by name, so their order in the table doesn't matter; setting
				// the row id lets a later save update this row.
				message.id = cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.ID));
				messages.add(message);
			}
		} finally {
			cursor.close();
		}
		return messages;
	}
}
