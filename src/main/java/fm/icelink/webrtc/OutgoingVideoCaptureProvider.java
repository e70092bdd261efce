/*
 * Inherits the null provider's no-op lifecycle, so frames come only from sendFrame; its single
 * device name is this label.
 */
package fm.icelink.webrtc;

/**
 * Captures the video a distributor received: an IncomingVideoRenderProvider passes each frame
 * on through sendFrame.
 */
public class OutgoingVideoCaptureProvider extends NullVideoCaptureProvider {
	void sendFrame(VideoBuffer buffer) {
		raiseFrame(buffer);
	}

	public String getLabel() {
		return "Outgoing Video";
	}
}
