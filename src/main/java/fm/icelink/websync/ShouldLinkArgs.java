package fm.icelink.websync;

import fm.websync.BaseOutputArgs;

/**
 * Arguments for the should link callback.
 */
public class ShouldLinkArgs extends BaseOutputArgs {

	PeerClient __joinedPeer;
	
	/**
	 * Gets the peer that would be linked.
	 */
	public PeerClient getJoinedPeer() {
		return __joinedPeer;
	}
	
	/**
	 * True when this side would send the offer (the peer just joined), false when the peer sent
	 * one.
	 */
	boolean __initiator;
	
	/**
	 * Gets whether this side would initiate the link.
	 */
	public boolean getInitiator() {
		return __initiator;
	}
	
}
