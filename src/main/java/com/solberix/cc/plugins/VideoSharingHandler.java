/*
 * Passes an upload result, posted as a Message, to VideoSharing's numeric or non-numeric processor
 * along with the target and extra. It reads the static VideoSharing.context, which must be set
 * before a message arrives.
 */
package com.solberix.cc.plugins;

import android.os.Handler;
import android.os.Message;

final class VideoSharingHandler extends Handler {
    final boolean isNumericId;
    final long targetId;
    final String extra;

    VideoSharingHandler(boolean isNumericId, long targetId, String extra) {
        this.isNumericId = isNumericId;
        this.targetId = targetId;
        this.extra = extra;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        try {
            String otr = msg.obj.toString();
            // msg.what is not checked, so any message is treated as a success. A null obj or a
            // value that is not a number throws, and the catch only prints it.
            if (isNumericId) {
                VideoSharing.processUploadSuccessForNumericId(Long.valueOf(otr), targetId, VideoSharing.context, extra);
            } else {
                VideoSharing.processUploadSuccessForNonNumericId(otr, targetId, VideoSharing.context, extra);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
