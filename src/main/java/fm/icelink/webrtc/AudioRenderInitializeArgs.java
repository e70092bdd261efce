/*
 * Tells a render provider which local and remote streams it serves and what format it renders.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for initializing an audio render provider: the streams and the format it renders.
 */
public class AudioRenderInitializeArgs extends Dynamic {
	private LocalMediaStream _localStream;
	public LocalMediaStream getLocalStream() {
		return _localStream;
	}
	public void setLocalStream(LocalMediaStream value) {
		_localStream = value;
	}

	private MediaStream _remoteStream;
	public MediaStream getRemoteStream() {
		return _remoteStream;
	}
	public void setRemoteStream(MediaStream value) {
		_remoteStream = value;
	}

	/**
	 * AndroidAudioRenderProvider hands this value and the channel count to its renderer as the
	 * output format.
	 */
	private int _clockRate;
	public int getClockRate() {
		return _clockRate;
	}
	public void setClockRate(int value) {
		_clockRate = value;
	}

	private int _channels;
	public int getChannels() {
		return _channels;
	}
	public void setChannels(int value) {
		_channels = value;
	}
}
