/*
 * Stand-in for com.rain.crow.bean.MediaData of the com.rain.crow photo picker (served by no
 * registry here): one picked picture or video. compressionPath is the compressed JPEG copy when
 * compression was on, else the original path; cameraImagePath and clipImagePath are null (this
 * picker has no camera and no clipping).
 */
package com.rain.crow.bean;

public class MediaData {
    private final String originalPath;
    private String compressionPath;

    public MediaData(String originalPath) {
        this.originalPath = originalPath;
        this.compressionPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCompressionPath() {
        return compressionPath;
    }

    public void setCompressionPath(String compressionPath) {
        this.compressionPath = compressionPath;
    }

    public String getCameraImagePath() {
        return null;
    }

    public String getClipImagePath() {
        return null;
    }
}
