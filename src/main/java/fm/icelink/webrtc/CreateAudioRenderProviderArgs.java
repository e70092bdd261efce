/*
 * Names the peer an audio render provider is being created for, along with an opaque state object
 * attached to that peer.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for creating the audio render provider of a peer.
 */
public class CreateAudioRenderProviderArgs extends Dynamic {
	private String _peerId;
	public String getPeerId() {
		return _peerId;
	}
	public void setPeerId(String value) {
		_peerId = value;
	}

	private Object _peerState;
	public Object getPeerState() {
		return _peerState;
	}
	public void setPeerState(Object value) {
		_peerState = value;
	}
}
