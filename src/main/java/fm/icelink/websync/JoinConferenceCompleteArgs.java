/*
 * Adds one flag to the base output args, set by code in this package and read by the complete
 * handler.
 */
package fm.icelink.websync;

import fm.websync.BaseOutputArgs;

/**
 * Arguments for the join conference complete callback, after success or failure.
 */
public class JoinConferenceCompleteArgs extends BaseOutputArgs {

	/**
	 * Package-private so the join code can set it directly; it is false unless set.
	 */
	boolean __isRejoin;
	
	/**
	 * Gets whether this was a rejoin after a reconnect.
	 */
	public boolean getIsRejoin() {
		return __isRejoin;
	}
	
}
