/*
 * Holds one settable reference for the preview-unmute event, the capture provider concerned, which
 * is null until set.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for a video capture provider whose preview was unmuted.
 */
public class VideoCapturePreviewUnmutedArgs extends Dynamic {
	private VideoCaptureProvider _captureProvider;
	public VideoCaptureProvider getCaptureProvider() {
		return _captureProvider;
	}
	public void setCaptureProvider(VideoCaptureProvider value) {
		_captureProvider = value;
	}
}
