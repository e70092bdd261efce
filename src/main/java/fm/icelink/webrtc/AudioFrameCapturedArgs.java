/*
 * Carries one captured audio buffer, the provider that produced it and an optional list of peer
 * ids.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for a captured audio frame; the peer ids, when set, limit the peers it goes to.
 */
public class AudioFrameCapturedArgs extends Dynamic {
	private AudioCaptureProvider _captureProvider;
	public AudioCaptureProvider getCaptureProvider() {
		return _captureProvider;
	}
	public void setCaptureProvider(AudioCaptureProvider value) {
		_captureProvider = value;
	}

	private AudioBuffer _buffer;
	public AudioBuffer getBuffer() {
		return _buffer;
	}
	public void setBuffer(AudioBuffer value) {
		_buffer = value;
	}

	/**
	 * The array is stored as given, so later changes by the caller show through.
	 */
	private String[] _peerIds;
	public String[] getPeerIds() {
		return _peerIds;
	}
	public void setPeerIds(String[] value) {
		_peerIds = value;
	}
}
