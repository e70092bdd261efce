/*
 * Gathers what a capture provider needs before it starts: the owning local stream; whether video
 * is wanted, with its device, size and frame rate; and the audio device, clock rate and channels.
 * Every field is a plain setter with no checks.
 */
package fm.icelink.webrtc;

import fm.Dynamic;
import fm.NullableInteger;

/**
 * Arguments for initializing an audio capture provider: the format to capture and the device.
 */
public class AudioCaptureInitializeArgs extends Dynamic {
	private LocalMediaStream _localStream;
	public LocalMediaStream getLocalStream() {
		return _localStream;
	}
	public void setLocalStream(LocalMediaStream value) {
		_localStream = value;
	}

	private boolean _video;
	public boolean getVideo() {
		return _video;
	}
	public void setVideo(boolean value) {
		_video = value;
	}

	/**
	 * Nullable, so leaving it unset stays distinct from choosing device 0.
	 */
	private NullableInteger _videoDeviceNumber;
	public NullableInteger getVideoDeviceNumber() {
		return _videoDeviceNumber;
	}
	public void setVideoDeviceNumber(NullableInteger value) {
		_videoDeviceNumber = value;
	}

	private int _videoWidth;
	public int getVideoWidth() {
		return _videoWidth;
	}
	public void setVideoWidth(int value) {
		_videoWidth = value;
	}

	private int _videoHeight;
	public int getVideoHeight() {
		return _videoHeight;
	}
	public void setVideoHeight(int value) {
		_videoHeight = value;
	}

	private int _videoFrameRate;
	public int getVideoFrameRate() {
		return _videoFrameRate;
	}
	public void setVideoFrameRate(int value) {
		_videoFrameRate = value;
	}

	private NullableInteger _deviceNumber;
	public NullableInteger getDeviceNumber() {
		return _deviceNumber;
	}
	public void setDeviceNumber(NullableInteger value) {
		_deviceNumber = value;
	}

	/**
	 * AndroidAudioCaptureProvider hands this value and the channel count to its capturer as the
	 * desired format.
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
