/*
 * Plain holder filled in by whoever completes a get-media request; every field starts null and is
 * set only through its setter.
 */
package fm.icelink.webrtc;

/**
 * Arguments for user media that was obtained: the started stream, its preview control and the device labels.
 */
public class GetMediaSuccessArgs extends BaseMediaArgs {
	private LocalMediaStream _localStream;
	public LocalMediaStream getLocalStream() {
		return _localStream;
	}
	public void setLocalStream(LocalMediaStream value) {
		_localStream = value;
	}

	/**
	 * Typed as Object, so a reader must know the control's actual type in order to use it.
	 */
	private Object _localVideoControl;
	public Object getLocalVideoControl() {
		return _localVideoControl;
	}
	public void setLocalVideoControl(Object value) {
		_localVideoControl = value;
	}

	/**
	 * Labels are stored as given, with no check against the stream's devices.
	 */
	private String _audioDeviceLabel;
	public String getAudioDeviceLabel() {
		return _audioDeviceLabel;
	}
	public void setAudioDeviceLabel(String value) {
		_audioDeviceLabel = value;
	}

	private String _videoDeviceLabel;
	public String getVideoDeviceLabel() {
		return _videoDeviceLabel;
	}
	public void setVideoDeviceLabel(String value) {
		_videoDeviceLabel = value;
	}
}
