/*
 * Stand-in for the image loader interface of the com.rain.crow photo picker (served by no registry
 * here): the picker draws its thumbnails through it (the app's GlideImageLoader).
 */
package com.rain.crow.impl;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {
    /** path: a picture or video file on the device. */
    void displayImage(Context context, String path, ImageView imageView);
}
