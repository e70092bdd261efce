/*
 * Stores chatroom messages in their own table. Each message has an autoincrement row id separate
 * from the server's id. The first save inserts the row and records the new row id on the object,
 * and later saves update that row. Updating therefore needs the same object, or one loaded by
 * query, to avoid a duplicate. All lookups share one query that returns at most MESSAGE_LIMIT
 * rows, newest first.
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
 * A message in a chatroom; types as in OneOnOneMessage.
 */
public class ChatroomMessage {

	/** Row id, null until first saved. */
	public Long id;
	/** The server's id of the message, 0 while it is not sent yet. */
	public long remoteId;
	public long chatroomId, fromId;
	/** The sender's name. */
	public String from;
	public String message;
	public long sentTimestamp;
	/** 1 when the user sent it. */
	public int self;
	public String type;
	public String imageUrl;

	/**
	 * The row id is not a parameter: query sets it after construction, and a new message keeps
	 * null until its first save.
	 */
	public ChatroomMessage(long remoteId, long chatroomId, long fromId, String from, String message,
			long sentTimestamp, int self, String type, String imageUrl) {
		this.remoteId = remoteId;
		this.chatroomId = chatroomId;
		this.fromId = fromId;
		this.from = from;
		this.message = message;
		this.sentTimestamp = sentTimestamp;
		this.self = self;
		this.type = type;
		this.imageUrl = imageUrl;
	}

	public void save() {
		ContentValues values = new ContentValues();
		values.put(ColoumnKeys.REMOTE_MESSAGE_ID, remoteId);
		values.put(ColoumnKeys.CHATROOM_ID, chatroomId);
		values.put(ColoumnKeys.FROMID, fromId);
		values.put(DatabaseHelper.quote(ColoumnKeys.FROM), from);
		values.put(ColoumnKeys.MESSAGE, message);
		values.put(ColoumnKeys.SENT, sentTimestamp);
		values.put(ColoumnKeys.SELF, self);
		values.put(ColoumnKeys.MESSAGE_TYPE, type);
		values.put(ColoumnKeys.IMAGE_URL, imageUrl);
		if (id == null) {
			// Keeping the returned row id turns the next save into an update of this row.
			id = DatabaseHelper.getDatabase().insert(TableKeys.CHATROOM_MESSAGES, null, values);
		} else {
			// Every column is rewritten, so, for example, a remoteId filled in after sending is
			// stored on the next save.
			DatabaseHelper.getDatabase().update(TableKeys.CHATROOM_MESSAGES, values, ColoumnKeys.ID + " = ?",
					new String[] { String.valueOf(id) });
		}
	}

	/**
	 * @return the room's last MESSAGE_LIMIT messages, oldest first
	 */
	public static ArrayList<ChatroomMessage> getAllMessages(long chatroomId) {
		// The limit is applied before the reversal: if the limit were 50 and the room had 120
		// rows, its 50 highest row ids come back, the oldest of them first.
		ArrayList<ChatroomMessage> messages = query(ColoumnKeys.CHATROOM_ID + " = ?", String.valueOf(chatroomId));
		Collections.reverse(messages);
		return messages;
	}

	/**
	 * @param id the row id
	 * @return the message, or null
	 */
	public static ChatroomMessage findById(String id) {
		// The id is passed as text and bound as an argument; a string that isn't a number matches
		// no row.
		ArrayList<ChatroomMessage> messages = query(ColoumnKeys.ID + " = ?", id);
		return messages.isEmpty() ? null : messages.get(0);
	}

	/**
	 * @return the room's message the server knows under this id, or null
	 */
	public static ChatroomMessage findByRemoteId(long remoteId, long chatroomId) {
		// A message not sent yet has remote id 0, so searching for 0 returns the room's newest
		// unsent message, because the query sorts newest first.
		ArrayList<ChatroomMessage> messages = query(ColoumnKeys.REMOTE_MESSAGE_ID + " = ? AND "
				+ ColoumnKeys.CHATROOM_ID + " = ?", String.valueOf(remoteId), String.valueOf(chatroomId));
		return messages.isEmpty() ? null : messages.get(0);
	}

	/** Newest first. */
	private static ArrayList<ChatroomMessage> query(String selection, String... selectionArgs) {
		ArrayList<ChatroomMessage> messages = new ArrayList<>();
		// Ordering by row id rather than by sent time makes newest mean the last row inserted.
		Cursor cursor = DatabaseHelper.getDatabase().query(TableKeys.CHATROOM_MESSAGES, null, selection,
				selectionArgs, null, null, ColoumnKeys.ID + " DESC", QueryParamsKeys.MESSAGE_LIMIT);
		try {
			while (cursor.moveToNext()) {
				ChatroomMessage message = new ChatroomMessage(
						cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.REMOTE_MESSAGE_ID)),
						cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.CHATROOM_ID)),
						cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.FROMID)),
						cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.FROM)),
						cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.MESSAGE)),
						cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.SENT)),
						cursor.getInt(cursor.getColumnIndexOrThrow(ColoumnKeys.SELF)),
						cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.MESSAGE_TYPE)),
						cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.IMAGE_URL)));
				// The row id is set here so that a later save updates this row instead of
				// inserting another.
				message.id = cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.ID));
				messages.add(message);
			}
		} finally {
			cursor.close();
		}
		return messages;
	}
}
