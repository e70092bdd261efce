/*
 * Holds one settable reference for handlers of the render unmute event, the provider concerned,
 * null until set.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for a video render provider that was unmuted.
 */
public class VideoRenderUnmutedArgs extends Dynamic {
	private VideoRenderProvider _renderProvider;
	public VideoRenderProvider getRenderProvider() {
		return _renderProvider;
	}
	public void setRenderProvider(VideoRenderProvider value) {
		_renderProvider = value;
	}
}
