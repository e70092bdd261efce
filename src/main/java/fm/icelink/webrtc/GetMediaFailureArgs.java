/*
 * Holds the exception for a failed get-media request; it is null until setException is called.
 */
package fm.icelink.webrtc;

/**
 * Arguments for user media that could not be obtained.
 */
public class GetMediaFailureArgs extends BaseMediaArgs {
	private Exception _exception;
	public Exception getException() {
		return _exception;
	}
	public void setException(Exception value) {
		_exception = value;
	}
}
