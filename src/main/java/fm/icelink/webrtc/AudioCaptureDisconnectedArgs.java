/*
 * Carries the capture provider that was disconnected, as one plain settable field.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for an audio capture provider that was disconnected.
 */
public class AudioCaptureDisconnectedArgs extends Dynamic {
	private AudioCaptureProvider _captureProvider;
	public AudioCaptureProvider getCaptureProvider() {
		return _captureProvider;
	}
	public void setCaptureProvider(AudioCaptureProvider value) {
		_captureProvider = value;
	}
}
