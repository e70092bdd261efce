/*
 * Holds the provider, the frame buffer and an optional list of target peer ids for handlers of a
 * captured frame.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for a captured video frame; the peer ids, when set, limit the peers it goes to.
 */
public class VideoFrameCapturedArgs extends Dynamic {
	private VideoCaptureProvider _captureProvider;
	public VideoCaptureProvider getCaptureProvider() {
		return _captureProvider;
	}
	public void setCaptureProvider(VideoCaptureProvider value) {
		_captureProvider = value;
	}

	private VideoBuffer _buffer;
	public VideoBuffer getBuffer() {
		return _buffer;
	}
	public void setBuffer(VideoBuffer value) {
		_buffer = value;
	}

	/**
	 * The array is stored as given and is not copied, so a later change to its elements shows
	 * through this getter.
	 */
	private String[] _peerIds;
	public String[] getPeerIds() {
		return _peerIds;
	}
	public void setPeerIds(String[] value) {
		_peerIds = value;
	}
}
