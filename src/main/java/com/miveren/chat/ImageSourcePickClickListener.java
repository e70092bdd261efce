/*
 * Opens one chooser that offers the gallery picker together with every installed camera app, so
 * the user of CreateProfileActivity can pick or take a picture. The camera output location is
 * chosen before the chooser opens. It is stored in the static CreateProfileActivity.imageUri, with
 * its last path segment kept in imageFileName.
 */
package com.miveren.chat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;

import com.solberix.cc.plugins.ImageSharing;
import com.solberix.jsonphp.JsonPhp;

import java.util.ArrayList;
import java.util.List;

class ImageSourcePickClickListener implements OnClickListener {

	final CreateProfileActivity activity;
	
	ImageSourcePickClickListener(CreateProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		CreateProfileActivity.imageUri = ImageSharing.getOutputMediaFileUri(1, false);
		String path = CreateProfileActivity.imageUri.getPath();
		// Keeps only the text after the last slash, so /a/b/IMG_1.jpg gives IMG_1.jpg. A path
		// without any slash makes lastIndexOf return -1, so the whole path is kept.
		activity.imageFileName = path.substring(path.lastIndexOf("/") + 1, path.length());

        List<Intent> cameraIntents = new ArrayList<Intent>();
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One copy of the capture intent is made for each camera package that resolves. Each copy
        // is pinned to its package and told to write to imageUri, so the chooser lists them as
        // separate entries.
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, CreateProfileActivity.imageUri);
            intent.setPackage(packageName);
            intent.putExtra("return-data", true);
            cameraIntents.add(intent);
        }

		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		galleryIntent.setType("image/*");

		Intent chooserIntent = null;
		// A fixed English chooser title is used when no mobile language data is loaded.
		if (JsonPhp.getInstance().getNewMobile() == null) {
			chooserIntent = Intent.createChooser(galleryIntent, "Complete action using");
		} else {
			chooserIntent = Intent.createChooser(galleryIntent,
					JsonPhp.getInstance().getNewMobile().getCommon().getCompleteAction());
		}
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
		// The result comes back to the activity's onActivityResult with request code 1.
		activity.startActivityForResult(chooserIntent, 1);
	}
};
