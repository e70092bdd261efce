/*
 * Converts between a BufferedImage and a VideoBuffer holding one plane of packed three-byte
 * pixels. One direction wraps the image's byte data with its offset and size. The other builds a
 * byte raster over the plane and copies it into a new TYPE_3BYTE_BGR image.
 */
package fm.icelink.webrtc;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;

public class ImageUtility
{
	public static VideoBuffer bufferedImageToBuffer(BufferedImage image)
	{
		int width = image.getWidth();
		int height = image.getHeight();

		Raster raster = image.getData();
		// The cast needs a byte-backed raster; an image backed by any other buffer type throws
		// ClassCastException here.
		DataBufferByte buffer = (DataBufferByte)raster.getDataBuffer();
		
		byte[] data = buffer.getData();
		int index = buffer.getOffset();
		int length = buffer.getSize();

		return new VideoBuffer(width, height, new VideoPlane(data, index, length));
	}

	public static BufferedImage bufferToBufferedImage(VideoBuffer buffer)
	{ 
		return bufferToBufferedImage(buffer, false);
	}

	public static BufferedImage bufferToBufferedImage(VideoBuffer buffer, boolean preAlphaPremultiplied)
	{
		int width = buffer.getWidth();
		int height = buffer.getHeight();

		// Get buffer information.
		VideoPlane plane = buffer.getPlane();
		byte[] data = plane.getData();
		int index = plane.getIndex();
		int length = plane.getLength();
		int stride = plane.getStride();

		// Determine which pixel indices represent red, green and blue.
		int redIndex, grnIndex, bluIndex;

		// The flag only swaps which byte of each pixel feeds the image's first and third bands;
		// the middle byte feeds green either way.
		if (preAlphaPremultiplied)
		{
			bluIndex = 0;
			grnIndex = 1;
			redIndex = 2;
		}
		else
		{
			bluIndex = 2;
			grnIndex = 1;
			redIndex = 0;
		}

		// Calculate default stride if it is unknown.
		if (stride == 0)
		{
			// Assumes tightly packed rows, so a width of 320 gives 960 bytes per row.
			stride = width * 3;
		}

		ComponentSampleModel sampleModel = new ComponentSampleModel(0, width, height, 3, stride, new int[] { bluIndex, grnIndex, redIndex });
		DataBufferByte dataBuffer = new DataBufferByte(data, length, index);
		Raster raster = Raster.createRaster(sampleModel, dataBuffer, null);

		// Create buffered image.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);

		// setData copies the samples into the image's own raster.
		image.setData(raster);
		return image;
	}
}
