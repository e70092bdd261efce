/*
 * Pairs a peer's instance id with the records its client has bound. Both are fixed at construction
 * and can only be read afterwards.
 */
package fm.icelink.websync;

import java.util.HashMap;

/**
 * A remote conference member: its instance id (its WebSync chat user id) and the records its
 * WebSync client has bound.
 */
public class PeerClient {
	
	private String _instanceId;
	
	/**
	 * Gets the instance id of the peer.
	 */
	public String getInstanceId() {
		return _instanceId;
	}
	
	/**
	 * A raw HashMap kept exactly as passed, not copied, so later changes by whoever holds the map
	 * show here.
	 */
	private HashMap _boundRecords;
	
	/**
	 * Gets the records bound by the peer's WebSync client, by key.
	 */
	public HashMap getBoundRecords() {
		return _boundRecords;
	}
	
	/**
	 * Constructs a new instance of PeerClient.
	 * @param instanceId
	 * The instance id of the peer.
	 * @param boundRecords
	 * The records bound by the peer's WebSync client.
	 */
	public PeerClient(String instanceId, HashMap boundRecords) {
		_instanceId = instanceId;
		_boundRecords = boundRecords;
	}
	
}
