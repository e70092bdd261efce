package com.solberix.keys;

public class DatabaseKeys {

	/**
	 * 
	 * This class contains all the database columns and the various variables that needs to be saved into the corresponding column
	 *
	 */
	public static class ColoumnKeys {

		public static final String ID = "id";
		
		public static final String BUDDY_ID = "buddy_id";
		public static final String SENT = "sent";
		public static final String MESSAGE_TYPE = "message_type";
		/**
		 * "to", "from" and "read" are SQL keywords, so any statement using these columns must
		 * quote them, as the table names are.
		 */
		public static final String TO = "to";
		public static final String MESSAGE = "message";
		public static final String FROM = "from";
		public static final String SELF = "self";
		public static final String STATUS = "status";
		public static final String READ = "read";
		public static final String UNREAD_COUNT = "unread_count";
		public static final String FROMID = "fromid";
		
		public static final String ONLINE_USER_COUNT = "online";
		public static final String LAST_UPDATED = "last_updated";
		
		public static final String IMAGE_URL = "image_url";
		public static final String LINK = "link";
		public static final String CHATROOM_ID = "chatroomid";
		
		public static final String CHATROOM_NAME = "name";
		public static final String CHATROOM_TYPE = "type";
		public static final String STATUS_MESSAGE = "status_message";
		public static final String AVATAR = "avatar";
		public static final String TEXT_COLOR = "text_color";
		/**
		 * The display-name column is "first_name", while the chatroom name column is "name"; keep
		 * the two apart.
		 */
		public static final String NAME = "first_name";
		
		public static final String REMOTE_MESSAGE_ID = "message_id";
		
		public static final String MESSAGE_INSERTED_BY = "inserted_by";
		/**
		 * These two column names match the chatroom JSON keys "i" and "s", so a parsed value can
		 * be stored under the same key it arrived with.
		 */
		public static final String CHATROOM_PASSWORD = "i";
		public static final String CREATED_BY = "s";
		
	}

	/**
	 * Name and version of the database
	 */
	public static class DatabaseNameKeys {
		
		/**
		 * Raise this whenever a column or table here changes, so databases stored under the old
		 * layout differ in version.
		 */
		public static final int DATABASE_VERSION = 2;
		
		
		public static final String DATABASE_NAME = "cometchat.db";
		

	}

	/**
	 * 
	 * This class has all the various parameters that are used while querying to a database
	 * These are generally some constants which are needed while creating call to database
	 *
	 */
	public static class QueryParamsKeys {
		
		/**
		 * Kept as a string so it can be placed straight into query text or passed where a string
		 * limit is expected.
		 */
		public static final String MESSAGE_LIMIT = "60";

	}

	/**
	 * The table keys defines the various tables that will be used in our application
	 *
	 */
	public static class TableKeys {
		
		/**
		 * Table names already carry backquotes; don't add more when building statements.
		 */
		public static final String BUDDIES = "`buddies`";
		
		
		public static final String COMETCHAT = "`cometchat`";
		
		public static final String ANNOUNCEMENTS = "`announcements`";
		
		public static final String CHATROOM_MESSAGES = "`cometchat_chatroommessages`";
		
		public static final String CHATROOMS = "`chatrooms`";
		
	}
}
