/*
 * Holds the stream that started; it is null until setLocalStream is called.
 */
package fm.icelink.webrtc;

/**
 * Arguments for a local media stream that started.
 */
public class LocalStartSuccessArgs extends BaseMediaArgs {
	private LocalMediaStream _localStream;
	public LocalMediaStream getLocalStream() {
		return _localStream;
	}
	public void setLocalStream(LocalMediaStream value) {
		_localStream = value;
	}
}
