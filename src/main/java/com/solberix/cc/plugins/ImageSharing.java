package com.solberix.cc.plugins;

import android.net.Uri;
import android.os.Environment;

import com.solberix.helpers.PreferenceHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageSharing {

	/**
	 * A new file for a picture (type 1) or a video (any other type) to be taken, named by the
	 * time.
	 *
	 * @param shared true: the phone's public Pictures or Movies folder; false: the app's own one
	 *            on external storage
	 */
	public static Uri getOutputMediaFileUri(int type, boolean shared) {
		String folder = type == 1 ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
		File directory = shared ? Environment.getExternalStoragePublicDirectory(folder)
				: PreferenceHelper.getContext().getExternalFilesDir(folder);
		directory.mkdirs();
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return Uri.fromFile(new File(directory, type == 1 ? "IMG_" + time + ".jpg" : "VID_" + time + ".mp4"));
	}
}
