/*
 * Stand-in for com.rain.crow.controller.PhotoPickConfig of the com.rain.crow photo picker (served by
 * no registry here): a Builder collects the options; build() opens PhotoPickActivity, which hands
 * the picked items to the callback.
 */
package com.rain.crow.controller;

import android.content.Context;

import com.rain.crow.impl.ImageLoader;
import com.rain.crow.impl.PhotoSelectCallback;
import com.rain.crow.ui.PhotoPickActivity;

public class PhotoPickConfig {
    public static final int GRID_SPAN_COUNT = 3;
    public static final int MODE_PICK_SINGLE = 1;
    public static final int MODE_PICK_MORE = 2;
    /** setMimeType values: pictures, videos; any other value lists both. */
    public static final int MIME_TYPE_IMAGE = 1;
    public static final int MIME_TYPE_VIDEO = 2;

    public final ImageLoader imageLoader;
    public final int spanCount;
    public final int pickMode;
    public final int maxPickSize;
    public final int mimeType;
    public final boolean startCompression;
    public final PhotoSelectCallback callback;

    protected PhotoPickConfig(Builder b) {
        imageLoader = b.imageLoader;
        spanCount = Math.max(1, b.spanCount);
        pickMode = b.pickMode;
        maxPickSize = pickMode == MODE_PICK_SINGLE ? 1 : Math.max(1, b.maxPickSize);
        mimeType = b.mimeType;
        startCompression = b.startCompression;
        callback = b.callback;
    }

    public static class Builder {
        private final Context context;
        private ImageLoader imageLoader;
        private int spanCount = GRID_SPAN_COUNT;
        private int pickMode = MODE_PICK_SINGLE;
        private int maxPickSize = 9;
        private int mimeType = MIME_TYPE_IMAGE;
        private boolean startCompression;
        private PhotoSelectCallback callback;

        /** context: the Activity that opens the picker; null falls back to PhotoPick's application context. */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder imageLoader(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }

        public Builder spanCount(int spanCount) {
            this.spanCount = spanCount;
            return this;
        }

        public Builder pickMode(int pickMode) {
            this.pickMode = pickMode;
            return this;
        }

        public Builder maxPickSize(int maxPickSize) {
            this.maxPickSize = maxPickSize;
            return this;
        }

        public Builder setMimeType(int mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** Kept for the callers; this picker has no camera entry. */
        public Builder showCamera(boolean showCamera) {
            return this;
        }

        /** Kept for the callers; this picker does not clip. */
        public Builder clipCircle(boolean clipCircle) {
            return this;
        }

        /** Kept for the callers; this picker has no original-size switch. */
        public Builder showOriginal(boolean showOriginal) {
            return this;
        }

        /** true: each picked picture gets a compressed JPEG copy in the app cache (compressionPath). */
        public Builder startCompression(boolean startCompression) {
            this.startCompression = startCompression;
            return this;
        }

        public Builder setCallback(PhotoSelectCallback callback) {
            this.callback = callback;
            return this;
        }

        /** Opens the picker. */
        public PhotoPickConfig build() {
            if (imageLoader == null) throw new IllegalStateException("PhotoPickConfig: imageLoader not set");
            PhotoPickConfig config = new PhotoPickConfig(this);
            PhotoPickActivity.open(context, config);
            return config;
        }
    }
}
