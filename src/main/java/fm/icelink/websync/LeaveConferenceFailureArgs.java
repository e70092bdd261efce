/*
 * Adds the conference channel to the base failure args; package code sets it, and it is null until
 * then.
 */
package fm.icelink.websync;

import fm.websync.BaseFailureArgs;

/**
 * Arguments for the leave conference failure callback.
 */
public class LeaveConferenceFailureArgs extends BaseFailureArgs {

	String __conferenceChannel;
	
	/**
	 * Gets the WebSync conference channel.
	 */
	public String getChannel() {
		return __conferenceChannel;
	}
	
}
