/*
 * Lets a stream run without a camera. The lifecycle methods do nothing and start always succeeds.
 * The front and rear device numbers are both 0, the only index in getDeviceNames.
 */
package fm.icelink.webrtc;

/**
 * A video capture provider without a device: it starts, but captures nothing and has no
 * preview.
 */
public class NullVideoCaptureProvider extends VideoCaptureProvider {
	public void initialize(VideoCaptureInitializeArgs args) {
	}

	public boolean start() {
		return true;
	}

	public void stop() {
	}

	public void destroy() {
	}

	public String getLabel() {
		return "No Video";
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
