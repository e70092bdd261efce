/*
 * Stand-in for a screen (none on a headless machine): keeps the frames it is given to render, for
 * reading back.
 */
package fm.icelink.webrtc;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordingVideoRenderProvider extends VideoRenderProvider {
	private final BlockingQueue<VideoBuffer> _frames = new LinkedBlockingQueue<VideoBuffer>();

	public void initialize(VideoRenderInitializeArgs args) {
	}

	public void render(VideoBuffer buffer) {
		_frames.add(buffer);
	}

	public BlockingQueue<VideoBuffer> getFrames() {
		return _frames;
	}

	public Object getControl() {
		return null;
	}

	public void destroy() {
	}
}
