/*
 * Stand-in for OkGo's com.lzy.okgo.model.Progress (com.lzy.net:okgo, served by no registry here):
 * a download's state, printed by toString() for logs.
 */
package com.lzy.okgo.model;

import java.io.File;

public class Progress {
    public static final int LOADING = 2;
    public static final int FINISH = 5;

    public final String url;
    public final String filePath;
    public final String fileName;
    /** -1 when the server sent no length. */
    public final long totalSize;
    public long currentSize;
    /** Bytes per second over the last interval. */
    public long speed;
    public int status = LOADING;

    public Progress(String url, File file, long totalSize) {
        this.url = url;
        this.filePath = file.getPath();
        this.fileName = file.getName();
        this.totalSize = totalSize;
    }

    /** 0..1, or 0 when the total size is unknown. */
    public float getFraction() {
        return totalSize > 0 ? (float) currentSize / totalSize : (status == FINISH ? 1f : 0f);
    }

    public Progress copy() {
        Progress p = new Progress(url, new File(filePath), totalSize);
        p.currentSize = currentSize;
        p.speed = speed;
        p.status = status;
        return p;
    }

    @Override
    public String toString() {
        return "Progress{fileName=" + fileName + ", " + currentSize + "/" + totalSize + " bytes ("
                + Math.round(getFraction() * 100) + "%), speed=" + speed + " B/s, status="
                + (status == FINISH ? "FINISH" : "LOADING") + ", filePath=" + filePath + ", url=" + url + "}";
    }
}
