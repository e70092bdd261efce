package com.miveren.chat;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.solberix.factories.LocalStorageFactory;
import com.solberix.utils.SuperActivity;

/**
 * Full-screen view of a chat's picture (extra IMAGE_URL) or video (extra VIDEO_URL).
 */
public class ImagePreviewActivity extends SuperActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_image_preview);
		String video = getIntent().getStringExtra("VIDEO_URL");
		if (video == null) {
			LocalStorageFactory.getPicassoInstance().load(getIntent().getStringExtra("IMAGE_URL"))
					.into((ImageView) findViewById(R.id.imageViewLargePreview));
		} else {
			VideoView player = (VideoView) findViewById(R.id.videoViewPreview);
			player.setVisibility(View.VISIBLE);
			player.setVideoURI(Uri.parse(video));
			player.start();
		}
		findViewById(R.id.imageViewClosePreviewPopup).setOnClickListener(new ImagePreviewCloseListener(this));
	}
}
