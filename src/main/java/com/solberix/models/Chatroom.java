/*
 * Keeps the room list in one table, with one row per room id. insertChatroom merges the server's
 * fields into any stored row, and save replaces that row whole. All reads share one query helper
 * that orders rooms by name, ignoring ASCII case. unreadCount is never read from the server JSON,
 * so it survives refreshes only because the stored row is loaded first.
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
 * A chatroom as the server's room list last described it, with the count of its messages not read
 * yet.
 */
public class Chatroom {

	public long chatroomId;
	public String name;
	/** 1 when the room needs a password. */
	public int type;
	public int onlineCount;
	public String password, createdBy;
	public int unreadCount;

	public void save() {
		ContentValues values = new ContentValues();
		values.put(ColoumnKeys.ID, chatroomId);
		values.put(ColoumnKeys.CHATROOM_NAME, name);
		values.put(ColoumnKeys.CHATROOM_TYPE, type);
		values.put(ColoumnKeys.ONLINE_USER_COUNT, onlineCount);
		values.put(ColoumnKeys.CHATROOM_PASSWORD, password);
		values.put(ColoumnKeys.CREATED_BY, createdBy);
		values.put(ColoumnKeys.UNREAD_COUNT, unreadCount);
		// CONFLICT_REPLACE removes the old row and then inserts this one, so any field left at its
		// default overwrites the stored value; for example, a new Chatroom writes unreadCount 0.
		DatabaseHelper.getDatabase().insertWithOnConflict(TableKeys.CHATROOMS, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * @return the stored room, or null when there is none with this id
	 */
	public static Chatroom getChatroomDetails(Long id) {
		List<Chatroom> chatrooms = query(ColoumnKeys.ID + " = ?", new String[] { String.valueOf(id) });
		// This is a primary key lookup, so it returns zero rows or one.
		return chatrooms.isEmpty() ? null : chatrooms.get(0);
	}

	/**
	 * @return every stored room, by name
	 */
	public static List<Chatroom> getAllChatrooms() {
		return query(null, null);
	}

	public static void deleteById(long id) {
		// Deleting an id that isn't stored changes nothing.
		DatabaseHelper.getDatabase().delete(TableKeys.CHATROOMS, ColoumnKeys.ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Stores the room the server described (keys id, name, online, type, i, s); a room already
	 * stored is updated and keeps its unread count.
	 */
	public static void insertChatroom(JSONObject json) throws JSONException {
		long id = json.getLong(JsonParsingKeys.ID);
		// Starting from the stored room keeps its unreadCount through save's replace; a room not
		// seen before starts at 0.
		Chatroom chatroom = getChatroomDetails(id);
		if (chatroom == null) {
			chatroom = new Chatroom();
			chatroom.chatroomId = id;
		}
		// A room without a name throws JSONException before anything is stored.
		chatroom.name = json.getString(JsonParsingKeys.CHATROOM_NAME);
		// optInt gives 0 when online or type is missing or cannot be read as a number, so such a
		// room reads as having no password.
		chatroom.onlineCount = json.optInt(JsonParsingKeys.ONLINE);
		chatroom.type = json.optInt(JsonParsingKeys.TYPE);
		// A missing password or creator is stored as an empty string, not null.
		chatroom.password = json.optString(JsonParsingKeys.CHATROOM_PASSWORD);
		chatroom.createdBy = json.optString(JsonParsingKeys.CREATED_BY);
		chatroom.save();
	}

	private static List<Chatroom> query(String selection, String[] selectionArgs) {
		List<Chatroom> chatrooms = new ArrayList<>();
		Cursor cursor = DatabaseHelper.getDatabase().query(TableKeys.CHATROOMS, null, selection, selectionArgs, null,
				null, ColoumnKeys.CHATROOM_NAME + " COLLATE NOCASE");
		try {
			while (cursor.moveToNext()) {
				Chatroom chatroom = new Chatroom();
				chatroom.chatroomId = cursor.getLong(cursor.getColumnIndexOrThrow(ColoumnKeys.ID));
				chatroom.name = cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.CHATROOM_NAME));
				chatroom.type = cursor.getInt(cursor.getColumnIndexOrThrow(ColoumnKeys.CHATROOM_TYPE));
				chatroom.onlineCount = cursor.getInt(cursor.getColumnIndexOrThrow(ColoumnKeys.ONLINE_USER_COUNT));
				chatroom.password = cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.CHATROOM_PASSWORD));
				chatroom.createdBy = cursor.getString(cursor.getColumnIndexOrThrow(ColoumnKeys.CREATED_BY));
				chatroom.unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow(ColoumnKeys.UNREAD_COUNT));
				chatrooms.add(chatroom);
			}
		} finally {
			cursor.close();
		}
		return chatrooms;
	}
}
