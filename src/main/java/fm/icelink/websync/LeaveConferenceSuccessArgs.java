package fm.icelink.websync;

import fm.websync.BaseSuccessArgs;

/**
 * Arguments for the leave conference success callback.
 */
public class LeaveConferenceSuccessArgs extends BaseSuccessArgs {

	/**
	 * This is package-private and set by ClientExtensions.raiseLeaveSuccess. getChannel reports
	 * the conference channel only.
	 */
	String __conferenceChannel;
	
	/**
	 * Gets the WebSync conference channel.
	 */
	public String getChannel() {
		return __conferenceChannel;
	}
	
}
