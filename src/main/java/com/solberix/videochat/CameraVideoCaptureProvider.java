/*
 * Implements the SDK's capture provider on the Camera API. initialize picks the camera id, and
 * start opens that camera, chooses a preview size and raises each NV21 preview frame to the SDK as
 * a BGR VideoBuffer. stop and destroy release the camera. The width and height are fixed for each
 * start and captured by the frame callback.
 */
package com.solberix.videochat;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import fm.Log;
import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoCaptureInitializeArgs;
import fm.icelink.webrtc.VideoCaptureProvider;
import fm.icelink.webrtc.VideoPlane;

/**
 * Captures a camera of the device, the front one unless another is asked for, at the preview
 * size nearest the desired one, and hands on its frames as packed BGR.
 */
class CameraVideoCaptureProvider extends VideoCaptureProvider {

	Camera camera;
	private int cameraId;

	@Override
	public void initialize(VideoCaptureInitializeArgs args) {
		// A device number given in the args wins. Otherwise the front camera is used, or camera 0
		// when none faces front.
		cameraId = args.getDeviceNumber() != null && args.getDeviceNumber().hasValue() ? args.getDeviceNumber().getValue() : getFrontDeviceNumber();
	}

	@Override
	public boolean start() {
		try {
			camera = Camera.open(cameraId);
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
			for (Camera.Size supported : parameters.getSupportedPreviewSizes()) {
				// Only widths are compared, and on equal distances the earlier size stays. With a
				// desired width of 640 and sizes 1280, 720 and 480, the distances are 640, 80 and
				// 160, so 720 is picked.
				if (Math.abs(supported.width - getDesiredWidth()) < Math.abs(size.width - getDesiredWidth())) {
					size = supported;
				}
			}
			final int width = size.width, height = size.height;
			parameters.setPreviewSize(width, height);
			parameters.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(parameters);
			// the camera delivers frames only while its preview has somewhere to go
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					raiseFrame(new VideoBuffer(width, height, new VideoPlane(bgrFromNv21(data, width, height))));
				}
			});
			camera.startPreview();
			return true;
		} catch (Exception e) {
			// Any failure in opening or setting up the camera is logged and reported to the SDK as
			// false.
			Log.error("Could not start the camera.", e);
			return false;
		}
	}

	/** NV21 (a Y plane, then interleaved V and U at half size) to packed BGR */
	static byte[] bgrFromNv21(byte[] nv21, int width, int height) {
		byte[] bgr = new byte[width * height * 3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each 2x2 block of pixels shares one V,U pair stored after the Y plane. For width
				// 4, height 2, pixel (3,1) reads V at 8 + 0 + 2 = 10 and U at 11.
				int uv = width * height + (y >> 1) * width + (x & ~1);
				// Masking makes the bytes unsigned, and subtracting 128 centres the colour
				// differences on zero.
				int luma = nv21[y * width + x] & 0xFF, v = (nv21[uv] & 0xFF) - 128, u = (nv21[uv + 1] & 0xFF) - 128;
				int pixel = (y * width + x) * 3;
				bgr[pixel] = clamp(luma + 1.772 * u);
				bgr[pixel + 1] = clamp(luma - 0.344 * u - 0.714 * v);
				bgr[pixel + 2] = clamp(luma + 1.402 * v);
			}
		}
		return bgr;
	}

	private static byte clamp(double value) {
		// Rounds and clamps to 0..255. The byte cast keeps the low 8 bits, so 200 is stored as -56
		// but reads back as 200 once masked.
		return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
	}

	@Override
	public void stop() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			// The callback is cleared first, so no frame is raised while the camera is being
			// released.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void destroy() {
		stop();
	}

	@Override
	public String getLabel() {
		// An id past the camera count, as on a device with no cameras, gives "No Camera".
		return getDeviceNames().length > cameraId ? getDeviceNames()[cameraId] : "No Camera";
	}

	@Override
	public String[] getDeviceNames() {
		String[] names = new String[Camera.getNumberOfCameras()];
		for (int i = 0; i < names.length; i++) {
			names[i] = "Camera " + i + (i == getFrontDeviceNumber() ? " (front)" : "");
		}
		return names;
	}

	@Override
	public int getFrontDeviceNumber() {
		return facing(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	@Override
	public int getRearDeviceNumber() {
		return facing(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/** The first camera facing that way, or 0 */
	private static int facing(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public Object getPreviewControl() {
		return null;
	}
}
