/*
 * Holds one settable reference for the handlers of the mute event, the capture provider concerned.
 * It is null until set.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for a video capture provider that was muted.
 */
public class VideoCaptureMutedArgs extends Dynamic {
	private VideoCaptureProvider _captureProvider;
	public VideoCaptureProvider getCaptureProvider() {
		return _captureProvider;
	}
	public void setCaptureProvider(VideoCaptureProvider value) {
		_captureProvider = value;
	}
}
