/*
 * All methods are empty and getControl returns null, so there is no view to place;
 * IncomingVideoRenderProvider extends this class.
 */
package fm.icelink.webrtc;

/**
 * A video render provider that discards what it is given and shows nothing.
 */
public class NullVideoRenderProvider extends VideoRenderProvider {
	public void initialize(VideoRenderInitializeArgs args) {
	}

	public void render(VideoBuffer buffer) {
	}

	public void destroy() {
	}

	public Object getControl() {
		return null;
	}
}
