/*
 * Holds caller-chosen options for audio and video media: on/off flags, device numbers, and video
 * frame rate, width and height, each with a plain getter and setter that does no validation.
 */
package fm.icelink.webrtc;

import fm.Dynamic;
import fm.NullableInteger;

public class BaseMediaArgs extends Dynamic {
	private boolean _audio;
	public boolean getAudio() {
		return _audio;
	}
	public void setAudio(boolean value) {
		_audio = value;
	}

	private NullableInteger _audioDeviceNumber = new NullableInteger();
	public NullableInteger getAudioDeviceNumber() {
		return _audioDeviceNumber;
	}
	public void setAudioDeviceNumber(NullableInteger value) {
		_audioDeviceNumber = value;
	}

	private boolean _video;
	public boolean getVideo() {
		return _video;
	}
	public void setVideo(boolean value) {
		_video = value;
	}

	private NullableInteger _videoDeviceNumber = new NullableInteger();
	public NullableInteger getVideoDeviceNumber() {
		return _videoDeviceNumber;
	}
	public void setVideoDeviceNumber(NullableInteger value) {
		_videoDeviceNumber = value;
	}

	private int _videoFrameRate;
	public int getVideoFrameRate() {
		return _videoFrameRate;
	}
	public void setVideoFrameRate(int value) {
		_videoFrameRate = value;
	}

	private int _videoHeight;
	public int getVideoHeight() {
		return _videoHeight;
	}
	public void setVideoHeight(int value) {
		_videoHeight = value;
	}

	private int _videoWidth;
	public int getVideoWidth() {
		return _videoWidth;
	}
	public void setVideoWidth(int value) {
		_videoWidth = value;
	}

	public BaseMediaArgs() {
		// Both device numbers start as a NullableInteger built from null, replacing the instances
		// made by the field initializers; the numeric video settings stay at 0 until set.
		this.setAudioDeviceNumber(new NullableInteger(null));
		this.setVideoDeviceNumber(new NullableInteger(null));
	}

}
