/*
 * Runnable that starts a Picasso load of the URL with a placeholder and sends the result to
 * LocalStorageFactory's shared target and, when non-null, also to the given view.
 */
package com.solberix.factories;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

final class ImageLoadTask implements Runnable {

    final String url;
    final ImageView imageView;

    ImageLoadTask(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    public void run() {
        RequestCreator creator = LocalStorageFactory.getPicassoInstance()
                .load(url)
                .placeholder(2130838706);
        creator.into(LocalStorageFactory.imageTarget);
        if (imageView != null)
            creator.into(imageView);
    }
}
