/*
 * A plain settable holder that the capture provider reads when it starts. Besides the size, frame
 * rate and device, it carries the local stream, whether audio is wanted too, an audio device
 * number and a clock rate.
 */
package fm.icelink.webrtc;

import fm.Dynamic;
import fm.NullableInteger;

/**
 * Arguments for initializing a video capture provider: the size, frame rate and device.
 */
public class VideoCaptureInitializeArgs extends Dynamic {
	private LocalMediaStream _localStream;
	public LocalMediaStream getLocalStream() {
		return _localStream;
	}
	public void setLocalStream(LocalMediaStream value) {
		_localStream = value;
	}

	private boolean _audio;
	public boolean getAudio() {
		return _audio;
	}
	public void setAudio(boolean value) {
		_audio = value;
	}

	/**
	 * A NullableInteger lets "no device chosen" be told apart from device 0; the field itself
	 * stays null until set.
	 */
	private NullableInteger _audioDeviceNumber;
	public NullableInteger getAudioDeviceNumber() {
		return _audioDeviceNumber;
	}
	public void setAudioDeviceNumber(NullableInteger value) {
		_audioDeviceNumber = value;
	}

	private NullableInteger _deviceNumber;
	public NullableInteger getDeviceNumber() {
		return _deviceNumber;
	}
	public void setDeviceNumber(NullableInteger value) {
		_deviceNumber = value;
	}

	/**
	 * Width, height, frame rate and clock rate are plain ints and read 0 until set; nothing here
	 * checks their range.
	 */
	private int _width;
	public int getWidth() {
		return _width;
	}
	public void setWidth(int value) {
		_width = value;
	}

	private int _height;
	public int getHeight() {
		return _height;
	}
	public void setHeight(int value) {
		_height = value;
	}

	private int _frameRate;
	public int getFrameRate() {
		return _frameRate;
	}
	public void setFrameRate(int value) {
		_frameRate = value;
	}

	private int _clockRate;
	public int getClockRate() {
		return _clockRate;
	}
	public void setClockRate(int value) {
		_clockRate = value;
	}
}
