/*
 * Caps the longer side of a bitmap at MAX_SIDE and keeps its aspect ratio.
 */
package com.solberix.helpers;

import android.graphics.Bitmap;

import com.solberix.utils.Logger;

public class BitmapProcessingHelper {

	/** Longest side of a stored image, in pixels. */
	private static final int MAX_SIDE = 1024;

	/**
	 * @return the bitmap scaled down to at most MAX_SIDE on its longer side (the same bitmap when it
	 *         is small enough), or null when there is no memory for the copy
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int height, int width, String directory) {
		// height and width come from the caller, not from the bitmap. Example: 3000 by 4000 gives
		// a scale of 1024/4000 = 0.256 and a 768 by 1024 result; with both sides 0 the division
		// gives Infinity, so the scale stays 1.
		float scale = Math.min(1f, (float) MAX_SIDE / Math.max(height, width));
		if (scale == 1f) {
			return bitmap;
		}
		try {
			// createScaledBitmap takes width before height, the reverse of this method's
			// parameters.
			return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
		} catch (OutOfMemoryError e) {
			Logger.error("No memory to scale an image for " + directory);
			return null;
		}
	}
}
