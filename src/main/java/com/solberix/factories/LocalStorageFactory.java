package com.solberix.factories;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.solberix.helpers.PreferenceHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Images on this device: the shared Picasso instance, and the downloads of incoming images into
 * the app's pictures folder.
 */
public class LocalStorageFactory {

	/** The target of the download being started, for ImageLoadTask. */
	static Target imageTarget;
	/**
	 * The downloads in progress; Picasso keeps only a weak reference to a target, so each is held
	 * here until it has saved or given up.
	 */
	static final Set<Target> imageTargets = new HashSet<Target>();

	private static Picasso picasso;

	public static synchronized Picasso getPicassoInstance() {
		if (picasso == null) {
			picasso = new Picasso.Builder(PreferenceHelper.getContext()).build();
		}
		return picasso;
	}

	public static void createDirectory(String directory) {
		new File(directory).mkdirs();
	}

	/**
	 * Makes a saved file show in the gallery.
	 */
	public static void scanFileForGallery(String path, boolean isVideo) {
		MediaScannerConnection.scanFile(PreferenceHelper.getContext(), new String[] { path },
				new String[] { isVideo ? "video/*" : "image/*" }, null);
	}

	/**
	 * Downloads the image of a stored message (messageId is its row id) into the pictures folder,
	 * also into imageView when one is given; when saved, the message's type says so and the chat is
	 * told.
	 */
	public static void saveIncomingImage(String url, boolean isChatroom, boolean useAlternateType, String messageId,
			ImageView imageView) {
		Context context = PreferenceHelper.getContext();
		String directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator;
		String fileName = url.substring(url.lastIndexOf('/') + 1);
		// Picasso takes requests on the main thread only; the target is set there too, right before
		// the request that uses it.
		new Handler(Looper.getMainLooper()).post(() -> {
			imageTarget = new IncomingImageSaver(directory, fileName, isChatroom, useAlternateType, messageId, url,
					imageView);
			imageTargets.add(imageTarget);
			new ImageLoadTask(url, imageView).run();
		});
	}
}
