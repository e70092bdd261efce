/*
 * Adds the channel, the users already present and the rejoin flag to the base success args. All
 * are set by package code and are null or false until then.
 */
package fm.icelink.websync;

import fm.websync.BaseSuccessArgs;
import fm.websync.chat.ChatUser;

/**
 * Arguments for the join conference success callback.
 */
public class JoinConferenceSuccessArgs extends BaseSuccessArgs {

	String __conferenceChannel;
	
	/**
	 * Gets the WebSync conference channel.
	 */
	public String getChannel() {
		return __conferenceChannel;
	}
	
	/**
	 * The array is kept as assigned, with no copy.
	 */
	ChatUser[] __users;
	
	/**
	 * Gets the users already in the conference.
	 */
	public ChatUser[] getUsers() {
		return __users;
	}
	
	boolean __isRejoin;
	
	/**
	 * Gets whether this is a rejoin after a reconnect.
	 */
	public boolean getIsRejoin() {
		return __isRejoin;
	}
	
}
