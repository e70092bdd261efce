/*
 * Adds the conference channel and the rejoin flag to the base failure args. Both are set by code
 * in this package and are null or false until then.
 */
package fm.icelink.websync;

import fm.websync.BaseFailureArgs;

/**
 * Arguments for the join conference failure callback.
 */
public class JoinConferenceFailureArgs extends BaseFailureArgs {

	String __conferenceChannel;
	
	/**
	 * Gets the WebSync conference channel.
	 */
	public String getChannel() {
		return __conferenceChannel;
	}
	
	boolean __isRejoin;
	
	/**
	 * Gets whether this was a rejoin after a reconnect.
	 */
	public boolean getIsRejoin() {
		return __isRejoin;
	}
	
}
