/*
 * Implements the SDK's video render provider: each render call turns a BGR plane into an ARGB
 * bitmap and has the view show it.
 */
package com.solberix.videochat;

import android.graphics.Bitmap;
import android.widget.ImageView;

import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoPlane;
import fm.icelink.webrtc.VideoRenderInitializeArgs;
import fm.icelink.webrtc.VideoRenderProvider;

/**
 * Shows the video it is given (packed BGR) in an ImageView, frame by frame.
 */
class ImageViewVideoRenderProvider extends VideoRenderProvider {

	private final ImageView view;

	ImageViewVideoRenderProvider(ImageView view) {
		this.view = view;
	}

	@Override
	public void initialize(VideoRenderInitializeArgs args) {
	}

	@Override
	public void render(VideoBuffer buffer) {
		int width = buffer.getWidth(), height = buffer.getHeight();
		VideoPlane plane = buffer.getPlane();
		// A stride of 0 means the rows are packed at three bytes per pixel.
		int stride = plane.getStride() == 0 ? width * 3 : plane.getStride();
		byte[] data = plane.getData();
		int[] colors = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = plane.getIndex() + y * stride + x * 3;
				// Alpha is made opaque, and blue, green and red are reordered into ARGB. For
				// example, BGR bytes 10, 20, 30 give 0xFF1E140A.
				colors[y * width + x] = 0xFF000000 | (data[pixel + 2] & 0xFF) << 16 | (data[pixel + 1] & 0xFF) << 8 | (data[pixel] & 0xFF);
			}
		}
		final Bitmap frame = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		// The bitmap is built on the calling thread and shown only on the view's UI thread.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setImageBitmap(frame);
			}
		});
	}

	@Override
	public Object getControl() {
		return view;
	}

	@Override
	public void destroy() {
	}
}
