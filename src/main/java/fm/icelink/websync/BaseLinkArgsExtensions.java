/*
 * Rebuilds the remote peer of a link as a PeerClient, from the link's peer id and peer state.
 */
package fm.icelink.websync;

import fm.icelink.BaseLinkArgs;
import fm.icelink.Link;

import java.util.HashMap;

/**
 * Extensions for BaseLinkArgs.
 */
public abstract class BaseLinkArgsExtensions {
	
	/**
	 * Gets the peer of the link: ClientExtensions links each peer under its instance id, with its
	 * bound records as the peer state.
	 */
	public static PeerClient getPeerClient(BaseLinkArgs args) {
		Link link = args.getLink();
		// The peer state is cast to a raw HashMap, so a state of any other type throws
		// ClassCastException; a null state gives null bound records.
		return new PeerClient(link.getPeerId(), (HashMap)link.getPeerState());
	}
	
}
