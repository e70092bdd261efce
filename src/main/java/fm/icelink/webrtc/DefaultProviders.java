/*
 * Supplies this platform's default media providers. Audio capture always comes from
 * SoundAudioCaptureProvider. Video rendering comes from a PanelVideoRenderProvider factory unless
 * the JVM is headless. Audio rendering and video capture have none, so callers must handle null.
 */
package fm.icelink.webrtc;

import fm.SingleFunction;

import java.awt.GraphicsEnvironment;

/**
 * The providers this platform (desktop Java) has: the sound system's microphone, and a Swing
 * panel for video when there is a display. There is no default camera or speaker: those
 * getters return null.
 */
class DefaultProviders {
	public static AudioCaptureProvider getAudioCaptureProvider() {
		return new SoundAudioCaptureProvider();
	}

	public static SingleFunction getCreateAudioRenderProvider() {
		return null;
	}

	public static VideoCaptureProvider getVideoCaptureProvider(LayoutScale previewScale) {
		return null;
	}

	public static SingleFunction getCreateVideoRenderProvider(final LayoutScale scale) {
		// In a headless JVM no window can be shown, so callers get null instead of a factory.
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>() {
			public VideoRenderProvider invoke(CreateVideoRenderProviderArgs args) {
				return new PanelVideoRenderProvider(scale);
			}
		};
	}
}
