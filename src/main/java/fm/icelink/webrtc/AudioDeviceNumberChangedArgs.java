/*
 * Adds the provider and both the previous and the current audio device numbers to the local
 * stream's device-change args.
 */
package fm.icelink.webrtc;

/**
 * Arguments for a audio capture provider that switched devices; the local media stream passes
 * them on as its own device change.
 */
public class AudioDeviceNumberChangedArgs extends LocalMediaStreamAudioDeviceNumberChangeArgs {
	private AudioCaptureProvider _captureProvider;
	public AudioCaptureProvider getCaptureProvider() {
		return _captureProvider;
	}
	public void setCaptureProvider(AudioCaptureProvider value) {
		_captureProvider = value;
	}

	private int _lastDeviceNumber;
	public int getLastDeviceNumber() {
		return _lastDeviceNumber;
	}
	public void setLastDeviceNumber(int value) {
		_lastDeviceNumber = value;
	}

	private int _deviceNumber;
	public int getDeviceNumber() {
		return _deviceNumber;
	}
	public void setDeviceNumber(int value) {
		_deviceNumber = value;
	}

	/**
	 * Returns the same field as getDeviceNumber, so setDeviceNumber sets both values at once.
	 */
	public int getNewDeviceNumber() {
		return _deviceNumber;
	}
}
