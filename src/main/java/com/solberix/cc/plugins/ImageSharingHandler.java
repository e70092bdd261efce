/*
 * Delivers the result of an image upload, posted as a Message, to the matching ImageSharing
 * processor for the target. The message is used only when what is 200 and its text is not empty. A
 * numeric id is parsed to Long and passed on; a non-numeric id is passed as the raw string.
 */
package com.solberix.cc.plugins;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solberix.utils.Logger;

class ImageSharingHandler extends Handler {
    final ImageSharing imageSharing;
    final boolean isNumericId;
    final long targetId;

    ImageSharingHandler(ImageSharing imageSharing, boolean isNumericId, long targetId) {
        this.imageSharing = imageSharing;
        this.isNumericId = isNumericId;
        this.targetId = targetId;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        try {
            // A null obj throws NullPointerException, which the catch below only prints.
            String otr = msg.obj.toString();
            Logger.error("image ajax=" + otr);
            switch (msg.what) {
                case 200:
                    if (!TextUtils.isEmpty(otr)) {
                        if (isNumericId) {
                            // Long.valueOf throws NumberFormatException for text that is not a
                            // number, for example "abc". It is caught and only printed, so the
                            // image is never processed.
                            imageSharing.processSendImageNumericAjaxCallback(Long.valueOf(otr), targetId);
                        } else {
                            imageSharing.processSendImageNonNumericAjaxCallback(otr, targetId);
                        }
                    }
                    break;
                // Other what codes are only logged; no callback tells the sender about the
                // failure.
                default:
                    Logger.error("problem");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
