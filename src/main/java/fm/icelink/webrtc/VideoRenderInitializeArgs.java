/*
 * Settable holder that a render provider reads when it starts: the local and remote streams, a
 * clock rate and a UI context.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for initializing a video render provider: the streams, the clock rate and the control context to attach to.
 */
public class VideoRenderInitializeArgs extends Dynamic {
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

	private int _clockRate;
	public int getClockRate() {
		return _clockRate;
	}
	public void setClockRate(int value) {
		_clockRate = value;
	}

	/**
	 * Typed as Object, so the caller and the provider must agree on its real type; nothing here
	 * checks it.
	 */
	private Object _context;
	public Object getContext() {
		return _context;
	}
	public void setContext(Object value) {
		_context = value;
	}
}
