/*
 * Opens the app's single SQLite database and defines its five tables. The models reach it through
 * getDatabase and name keyword columns through quote. The helper is tied to the Context that
 * PreferenceHelper holds, and it is rebuilt when that Context changes.
 */
package com.solberix.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.keys.DatabaseKeys.ColoumnKeys;
import com.solberix.keys.DatabaseKeys.DatabaseNameKeys;
import com.solberix.keys.DatabaseKeys.TableKeys;

/**
 * The one database behind the models; a new version drops the old tables and starts empty, since
 * everything in it can be fetched from the server again.
 */
class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Both statics change only inside the synchronized getDatabase.
	 */
	private static DatabaseHelper instance;
	private static Context context;

	private DatabaseHelper() {
		// Reads the static context, so getDatabase must set it before it constructs the helper.
		super(context, DatabaseNameKeys.DATABASE_NAME, null, DatabaseNameKeys.DATABASE_VERSION);
	}

	/**
	 * The database of the application PreferenceHelper was given; a new application gets a new
	 * helper.
	 */
	static synchronized SQLiteDatabase getDatabase() {
		// The comparison is by identity: any different Context object closes the old helper and
		// opens a new one.
		if (instance == null || context != PreferenceHelper.getContext()) {
			if (instance != null) {
				instance.close();
			}
			context = PreferenceHelper.getContext();
			instance = new DatabaseHelper();
		}
		// The first call opens the file and runs onCreate or onUpgrade, as the stored version
		// requires.
		return instance.getWritableDatabase();
	}

	/**
	 * "to", "from" and "read" are SQL keywords: statements and ContentValues name them through this.
	 */
	static String quote(String column) {
		return "`" + column + "`";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Buddies and chatrooms use the server's ids as INTEGER PRIMARY KEY, which lets
		// CONFLICT_REPLACE replace rows by id; unread counts default to 0.
		db.execSQL("CREATE TABLE " + TableKeys.BUDDIES + " (" + ColoumnKeys.ID + " INTEGER PRIMARY KEY, "
				+ ColoumnKeys.NAME + " TEXT, " + ColoumnKeys.AVATAR + " TEXT, " + ColoumnKeys.LINK + " TEXT, "
				+ ColoumnKeys.STATUS + " TEXT, " + ColoumnKeys.STATUS_MESSAGE + " TEXT, " + ColoumnKeys.UNREAD_COUNT
				+ " INTEGER DEFAULT 0)");
		// Row ids use AUTOINCREMENT, so a deleted row's id is never reused and the highest id
		// always belongs to the row inserted last.
		db.execSQL("CREATE TABLE " + TableKeys.COMETCHAT + " (" + ColoumnKeys.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ColoumnKeys.REMOTE_MESSAGE_ID + " INTEGER, " + quote(ColoumnKeys.FROM) + " INTEGER, "
				+ quote(ColoumnKeys.TO) + " INTEGER, " + ColoumnKeys.MESSAGE + " TEXT, " + ColoumnKeys.SENT + " INTEGER, "
				+ ColoumnKeys.SELF + " INTEGER, " + quote(ColoumnKeys.READ) + " INTEGER, " + ColoumnKeys.MESSAGE_TYPE
				+ " TEXT, " + ColoumnKeys.IMAGE_URL + " TEXT, " + ColoumnKeys.MESSAGE_INSERTED_BY + " INTEGER)");
		// Announcements keep the server's id as their key, which lets save's CONFLICT_IGNORE skip
		// repeats.
		db.execSQL("CREATE TABLE " + TableKeys.ANNOUNCEMENTS + " (" + ColoumnKeys.ID + " INTEGER PRIMARY KEY, "
				+ ColoumnKeys.MESSAGE + " TEXT, " + ColoumnKeys.SENT + " INTEGER, " + quote(ColoumnKeys.READ)
				+ " INTEGER)");
		db.execSQL("CREATE TABLE " + TableKeys.CHATROOM_MESSAGES + " (" + ColoumnKeys.ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + ColoumnKeys.REMOTE_MESSAGE_ID + " INTEGER, "
				+ ColoumnKeys.CHATROOM_ID + " INTEGER, " + ColoumnKeys.FROMID + " INTEGER, " + quote(ColoumnKeys.FROM)
				+ " TEXT, " + ColoumnKeys.MESSAGE + " TEXT, " + ColoumnKeys.SENT + " INTEGER, " + ColoumnKeys.SELF
				+ " INTEGER, " + ColoumnKeys.MESSAGE_TYPE + " TEXT, " + ColoumnKeys.IMAGE_URL + " TEXT)");
		db.execSQL("CREATE TABLE " + TableKeys.CHATROOMS + " (" + ColoumnKeys.ID + " INTEGER PRIMARY KEY, "
				+ ColoumnKeys.CHATROOM_NAME + " TEXT, " + ColoumnKeys.CHATROOM_TYPE + " INTEGER, "
				+ ColoumnKeys.ONLINE_USER_COUNT + " INTEGER, " + ColoumnKeys.CHATROOM_PASSWORD + " TEXT, "
				+ ColoumnKeys.CREATED_BY + " TEXT, " + ColoumnKeys.UNREAD_COUNT + " INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table that onCreate makes must be listed here, or the CREATE TABLE after an
		// upgrade fails because the table already exists.
		for (String table : new String[] { TableKeys.BUDDIES, TableKeys.COMETCHAT, TableKeys.ANNOUNCEMENTS,
				TableKeys.CHATROOM_MESSAGES, TableKeys.CHATROOMS }) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// Recreating the tables leaves them empty, so the data must be fetched again.
		onCreate(db);
	}
}
