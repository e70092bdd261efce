/*
 * Stand-in for a camera (none on a headless machine): captures colour bars (red, green, blue,
 * white from left to right) in packed BGR at the size and frame rate it is initialized with.
 */
package fm.icelink.webrtc;

public class ColorBarVideoCaptureProvider extends VideoCaptureProvider {
	private int _width;
	private int _height;
	private int _frameRate;
	private volatile Thread _thread;

	public void initialize(VideoCaptureInitializeArgs args) {
		_width = args.getWidth();
		_height = args.getHeight();
		_frameRate = Math.max(1, args.getFrameRate());
	}

	public boolean start() {
		_thread = new Thread() {
			public void run() {
				while (_thread == this) {
					raiseFrame(frame(_width, _height));
					try {
						Thread.sleep(1000 / _frameRate);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		_thread.setDaemon(true);
		_thread.start();
		return true;
	}

	static VideoBuffer frame(int width, int height) {
		int[][] bars = { { 0, 0, 255 }, { 0, 255, 0 }, { 255, 0, 0 }, { 255, 255, 255 } };
		byte[] data = new byte[width * height * 3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int[] bgr = bars[x * bars.length / width];
				for (int c = 0; c < 3; c++) {
					data[(y * width + x) * 3 + c] = (byte)bgr[c];
				}
			}
		}
		return new VideoBuffer(width, height, new VideoPlane(data));
	}

	public void stop() {
		_thread = null;
	}

	public void destroy() {
		stop();
	}

	public String getLabel() {
		return "Colour Bars";
	}

	public String[] getDeviceNames() {
		return new String[] { getLabel() };
	}

	public int getFrontDeviceNumber() {
		return 0;
	}

	public int getRearDeviceNumber() {
		return 0;
	}

	public Object getPreviewControl() {
		return null;
	}
}
