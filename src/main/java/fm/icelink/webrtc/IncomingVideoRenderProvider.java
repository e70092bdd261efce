/*
 * Fans each received video frame out to the OutgoingVideoCaptureProvider instances registered on
 * it, which raise it as captured video.
 */
package fm.icelink.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Renders received video into every outgoing capture provider added to it, each getting its own
 * buffer (encoders cache their output per buffer).
 */
public class IncomingVideoRenderProvider extends NullVideoRenderProvider {
	private CopyOnWriteArrayList<OutgoingVideoCaptureProvider> _outgoing = new CopyOnWriteArrayList<OutgoingVideoCaptureProvider>();

	public void addOutgoingCaptureProvider(OutgoingVideoCaptureProvider provider) {
		_outgoing.add(provider);
	}

	public void removeOutgoingCaptureProvider(OutgoingVideoCaptureProvider provider) {
		_outgoing.remove(provider);
	}

	public void render(VideoBuffer buffer) {
		for (OutgoingVideoCaptureProvider provider : _outgoing) {
			// Each provider gets a new VideoBuffer built from the same width, height, rotation and
			// planes. With no providers registered, the frame is simply dropped.
			provider.sendFrame(new VideoBuffer(buffer.getWidth(), buffer.getHeight(), buffer.getRotate(), buffer.getPlanes()));
		}
	}
}
