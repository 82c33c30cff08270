/*
 * Stand-in for com.rain.crow.bean.MediaData of the com.rain.crow photo picker (served by no
 * registry here): one picked picture or video. compressionPath is the compressed JPEG copy when
 * compression was on, else the original path; cameraImagePath and clipImagePath stay null (this
 * picker has no camera and no clipping).
 */
package com.rain.crow.bean;

public class MediaData {
    private String originalPath;
    private String compressionPath;
    private String cameraImagePath;
    private String clipImagePath;

    public MediaData(String originalPath) {
        this.originalPath = originalPath;
        this.compressionPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getCompressionPath() {
        return compressionPath;
    }

    public void setCompressionPath(String compressionPath) {
        this.compressionPath = compressionPath;
    }

    public String getCameraImagePath() {
        return cameraImagePath;
    }

    public void setCameraImagePath(String cameraImagePath) {
        this.cameraImagePath = cameraImagePath;
    }

    public String getClipImagePath() {
        return clipImagePath;
    }

    public void setClipImagePath(String clipImagePath) {
        this.clipImagePath = clipImagePath;
    }

    @Override
    public String toString() {
        return "MediaData{originalPath=" + originalPath + ", compressionPath=" + compressionPath + "}";
    }
}
