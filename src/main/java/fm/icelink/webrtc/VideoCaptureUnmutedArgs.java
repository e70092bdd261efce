/*
 * Holds one settable reference for the handlers of the unmute event, the capture provider
 * concerned. It is null until set.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for a video capture provider that was unmuted.
 */
public class VideoCaptureUnmutedArgs extends Dynamic {
	private VideoCaptureProvider _captureProvider;
	public VideoCaptureProvider getCaptureProvider() {
		return _captureProvider;
	}
	public void setCaptureProvider(VideoCaptureProvider value) {
		_captureProvider = value;
	}
}
