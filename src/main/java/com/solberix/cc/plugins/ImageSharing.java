package com.solberix.cc.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageSharing {

	private final Context context;
	private Uri image;

	public ImageSharing(Context context) {
		this.context = context;
	}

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

	/**
	 * Uploads the picture to the buddy; the server answers the message's id, and the picture then
	 * shows in the chat.
	 */
	public void sendImage(Uri image, long buddyId) {
		this.image = image;
		upload(context, URLFactory.getSendImageURL(), image, buddyId, new ImageSharingHandler(this, true, buddyId));
	}

	void processSendImageNumericAjaxCallback(Long messageId, long targetId) {
		// -1: the buddy blocked the user; 0: the server took no picture
		if (messageId > 0) {
			showSentImage(messageId, targetId);
		} else {
			Logger.error("image not delivered: " + messageId);
		}
	}

	/** An answer that is not an id: the picture was taken, under no id the app can keep */
	void processSendImageNonNumericAjaxCallback(String response, long targetId) {
		showSentImage(0L, targetId);
	}

	private void showSentImage(long messageId, long targetId) {
		new OneOnOneMessage(messageId, SessionData.getInstance().getId(), targetId, image.toString(),
				System.currentTimeMillis(), 1, 1, "8", image.toString(), 0).save();
		Intent intent = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		intent.putExtra("NEW_MESSAGE", 1);
		context.sendBroadcast(intent);
	}

	/**
	 * Posts the file as multipart form data in a thread; the handler gets the HTTP status as
	 * what and the answer's text as obj (null when the server could not be reached).
	 */
	static void upload(final Context context, final String url, final Uri file, final long targetId,
			final Handler handler) {
		if (!CommonUtils.isConnected()) {
			Toast.makeText(context, JsonPhp.getInstance().getLang().getMobile().get24(), Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				Message message = handler.obtainMessage();
				try {
					String boundary = "----ChatUpload" + System.currentTimeMillis();
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream out = connection.getOutputStream();
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"basedata\"\r\n\r\n"
							+ SessionData.getInstance().getBaseData() + "\r\n--" + boundary
							+ "\r\nContent-Disposition: form-data; name=\"to\"\r\n\r\n" + targetId + "\r\n--" + boundary
							+ "\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + file.getLastPathSegment()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					copy(context.getContentResolver().openInputStream(file), out);
					out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					out.close();
					message.what = connection.getResponseCode();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					InputStream in = message.what < 400 ? connection.getInputStream() : connection.getErrorStream();
					if (in != null) {
						copy(in, body);
					}
					message.obj = body.toString("UTF-8");
				} catch (IOException e) {
					Logger.error("upload failed: " + e);
				}
				handler.sendMessage(message);
			}
		}.start();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
	}
}
