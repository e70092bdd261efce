package com.solberix.keys;

/**
 * This class holds the various keys that are to be used while parsing json to various keyword like id and url instead of that use strings present here
 */
public class JsonParsingKeys {
	public static final String ID = "id";
	public static final String NAME = "n";
	public static final String AVATAR_LINK = "a";
	
	public static final String LINK = "l";
	/**
	 * STATUS and CREATED_BY share the key "s", so which one is meant depends on the object being
	 * parsed.
	 */
	public static final String STATUS = "s";
	public static final String STATUS_MESSAGE = "m";
	public static final String TEMP_ID = "temp_id";
	
	public static final String ONLINE = "online";
	public static final String TYPE = "type";
	
	public static final String CHATROOM_NAME = "name";
	/**
	 * Same short keys as the chatroom columns in DatabaseKeys; change both together.
	 */
	public static final String CHATROOM_PASSWORD = "i";
	public static final String CREATED_BY = "s";
	
	//for announcements  
	public static final String ANNOUNCEMENT_TIME = "t";

}
