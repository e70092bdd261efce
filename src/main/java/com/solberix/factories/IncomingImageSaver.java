/*
 * Picasso target that saves a downloaded image to disk, then updates a stored chat message and
 * broadcasts an event. When the bitmap loads, it drops itself from
 * LocalStorageFactory.imageTargets and scales the bitmap. It then writes the bitmap as JPEG or PNG
 * according to the file extension and registers the file for the gallery scan. Next it sets the
 * message type on a chatroom or one-on-one record and sends the matching broadcast. On failure it
 * retries once with a resized request, and removes itself from the shared list only after the
 * retry also fails.
 */
package com.solberix.factories;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.solberix.helpers.BitmapProcessingHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.ChatroomMessage;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class IncomingImageSaver implements Target {

    final String directory;
    final String fileName;

    final boolean isChatroom;
    final String messageId;
    final boolean useAlternateType;

    final String url;
    final ImageView imageView;
    /** Attempts made beyond the first. */
    int downloadAttempts;

    IncomingImageSaver(String directory, String fileName, boolean isChatroom, boolean useAlternateType, String messageId, String url, ImageView imageView) {
        this.directory = directory;
        this.fileName = fileName;
        this.isChatroom = isChatroom;
        this.useAlternateType = useAlternateType;
        this.messageId = messageId;
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Removed before any work, so the target leaves the shared list even when the saving below
        // throws.
        LocalStorageFactory.imageTargets.remove(this);
        try {
            LocalStorageFactory.createDirectory(directory);
            // Passes the bitmap's own height and width; a null result skips writing the file but
            // the message update below still runs.
            Bitmap m = BitmapProcessingHelper.scaleBitmap(bitmap, bitmap.getHeight(), bitmap.getWidth(), directory);
            if (m != null) {
                File file = new File(directory + fileName);
                FileOutputStream fOut = new FileOutputStream(file);
                // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the
                // whole name is used, so "photo" is compared as-is and ends up written as PNG.
                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                // Case-insensitive, so "IMG.JPG" is written as JPEG at quality 80; PNG is lossless
                // and ignores the quality value.
                if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg"))
                    m.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                else
                    m.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                // Closed before the scan so the written bytes are on disk when the file is
                // registered.
                fOut.close();
                LocalStorageFactory.scanFileForGallery(directory
                        + fileName, false);
            }
            // Update the stored message type, then notify the matching chat screen
            if (isChatroom) {
                // The type set depends only on useAlternateType; the record is found by messageId
                // and saved back.
                if (useAlternateType) {
                    ChatroomMessage method = ChatroomMessage.findById(messageId);
                    method.type = "9";
                    method.save();
                } else {
                    ChatroomMessage method = ChatroomMessage.findById(messageId);
                    method.type = "8";
                    method.save();
                }
                // The one-on-one branch below differs only in record class and broadcast action;
                // both send NEW_MESSAGE = 1.
                Intent intent = new Intent(
                        "EVENT_NEW_MESSAGE_CHATROOM");
                intent.putExtra("NEW_MESSAGE", 1);
                PreferenceHelper.getContext().sendBroadcast(intent);
            } else {
                if (useAlternateType) {
                    OneOnOneMessage method = OneOnOneMessage.findById(messageId);
                    method.type = "9";
                    method.save();
                } else {
                    OneOnOneMessage method = OneOnOneMessage.findById(messageId);
                    method.type = "8";
                    method.save();
                }
                Intent intent = new Intent(
                        "EVENT_NEW_MESSAGE_ONE_ON_ONE");
                intent.putExtra("NEW_MESSAGE", 1);
                PreferenceHelper.getContext().sendBroadcast(intent);
            }

        } catch (IOException e) {
            // Only IOException from directory creation or file writing is caught; when one occurs,
            // the message update and broadcast are skipped.
            Logger.error("LocalStorageFactory.java saveIncomingImage()->onBitmapLoaded() : Exception = " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // Retry the download once with a resized request
        if (downloadAttempts < 1) {
            RequestCreator creator = LocalStorageFactory.getPicassoInstance()
                    .load(url)
                    .placeholder(2130838706)
                    .resize(1024, 320);
            // The same request is sent to this target and, when given, to the view, so both
            // receive the image.
            creator.into(this);
            if (imageView != null)
                creator.into(imageView);

            // Set after issuing the retry, so a second failure takes the else branch and drops the
            // target from the shared list.
            downloadAttempts = 1;
            Logger.error("2nd attempt");
        } else {
            LocalStorageFactory.imageTargets.remove(this);
        }
        // Logged on every failure, for the first attempt and the retry alike.
        Logger.error("LocalStorageFactory.java  saveIncomingImage()->onBitmapFailed() ");
    }
}
