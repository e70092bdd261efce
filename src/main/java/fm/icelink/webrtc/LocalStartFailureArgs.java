/*
 * Holds the stream that failed to start and the exception behind the failure; both stay null until
 * their setters are called.
 */
package fm.icelink.webrtc;

/**
 * Arguments for a local media stream that failed to start.
 */
public class LocalStartFailureArgs extends BaseMediaArgs {
	private LocalMediaStream _localStream;
	public LocalMediaStream getLocalStream() {
		return _localStream;
	}
	public void setLocalStream(LocalMediaStream value) {
		_localStream = value;
	}

	private Exception _exception;
	public Exception getException() {
		return _exception;
	}
	public void setException(Exception value) {
		_exception = value;
	}
}
