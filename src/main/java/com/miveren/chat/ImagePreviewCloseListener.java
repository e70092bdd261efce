/*
 * Click handler that closes the image preview screen by finishing the ImagePreviewActivity it was
 * given when created.
 */
package com.miveren.chat;

import android.view.View;

class ImagePreviewCloseListener implements View.OnClickListener {

    final ImagePreviewActivity activity;

    ImagePreviewCloseListener(ImagePreviewActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.finish();
    }
}
