/*
 * Uploads a video through the shared image upload path. When the server answers with a message id
 * above zero, it broadcasts a one-on-one new-message event that carries the video's URI string, so
 * an open chat can show it.
 */
package com.solberix.cc.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solberix.factories.URLFactory;

/**
 * Sends a video to a buddy; once uploaded, the open chat shows it (VIDEO_SENDING broadcast).
 */
public class VideoSharing {

	static Context context;

	public static void sendVideo(Context context, Uri video, long buddyId) {
		// Stored in a static field before the upload starts.
		VideoSharing.context = context;
		ImageSharing.upload(context, URLFactory.getSendVideoURL(), video, buddyId,
				new VideoSharingHandler(true, buddyId, video.toString()));
	}

	static void processUploadSuccessForNumericId(Long messageId, long targetId, Context context, String video) {
		// -1: the buddy blocked the user; 0: the server took no video
		if (messageId > 0) {
			// A positive id continues as text; zero or below ends here with no broadcast.
			processUploadSuccessForNonNumericId(String.valueOf(messageId), targetId, context, video);
		}
	}

	static void processUploadSuccessForNonNumericId(String response, long targetId, Context context, String video) {
		// Receivers tell this from a text message by the VIDEO_SENDING extra.
		Intent intent = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		intent.putExtra("VIDEO_SENDING", 1);
		intent.putExtra("name", video);
		context.sendBroadcast(intent);
	}
}
