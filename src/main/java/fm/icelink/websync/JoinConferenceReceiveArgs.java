/*
 * Carries a conference message that is not signalling to the join receive handler, along with the
 * peer that published it.
 */
package fm.icelink.websync;

import fm.websync.ConnectionType;
import fm.websync.SubscribeReceiveArgs;

/**
 * Arguments for the join conference receive callback: a message that is not IceLink signalling.
 */
public class JoinConferenceReceiveArgs extends SubscribeReceiveArgs {

	/**
	 * Set by code in this package after construction, not by the constructor, so it is null until
	 * then.
	 */
	PeerClient __publishingPeer;
	
	/**
	 * Gets the peer that published the message.
	 */
	public PeerClient getPublishingPeer() {
		return __publishingPeer;
	}
	
	/**
	 * Every argument goes straight to SubscribeReceiveArgs; this class adds nothing here.
	 */
	public JoinConferenceReceiveArgs(String channel, String dataJson, byte[] dataBytes, ConnectionType connectionType, int reconnectAfter) {
		super(channel, dataJson, dataBytes, connectionType, reconnectAfter);
	}
	
}
