/*
 * Stand-in for OkGo's com.lzy.okgo.callback.FileCallback (com.lzy.net:okgo, served by no registry
 * here). Saves the answer's body as destFileDir/destFileName (creating the folders), reporting
 * progress about every 300 ms and once at the end. onStart takes a raw Request bound on purpose:
 * the app's Kotlin overrides write it both as Request<File, out Request<*, *>>? and as
 * Request<File, out Request<Any, Request<*, *>>>?, and only a Java raw type accepts both.
 */
package com.lzy.okgo.callback;

import android.os.Environment;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.ResponseBody;

@SuppressWarnings("rawtypes")
public abstract class FileCallback implements Callback<File> {
    private static final long REFRESH_NANOS = 300_000_000L;

    private final String destFileDir;
    private final String destFileName;

    /**
     * destFileDir null: the shared storage's download folder; destFileName null or empty: the last
     * segment of the url.
     */
    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public void onStart(Request<File, ? extends Request> request) {
    }

    @Override
    public void onError(Response<File> response) {
    }

    @Override
    public void downloadProgress(Progress progress) {
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws IOException {
        File dir = destFileDir != null ? new File(destFileDir)
                : new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        String name = destFileName;
        if (name == null || name.isEmpty()) {
            List<String> segments = response.request().url().pathSegments();
            name = segments.get(segments.size() - 1);
            if (name.isEmpty()) name = "download";
        }
        File file = new File(dir, name);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }

        ResponseBody body = response.body();
        if (body == null) throw new IOException("No body for " + response.request().url());
        Progress progress = new Progress(response.request().url().toString(), file, body.contentLength());
        byte[] buffer = new byte[8192];
        long lastNanos = System.nanoTime();
        long lastSize = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                progress.currentSize += n;
                long now = System.nanoTime();
                if (now - lastNanos >= REFRESH_NANOS) {
                    progress.speed = (progress.currentSize - lastSize) * 1_000_000_000L / (now - lastNanos);
                    lastNanos = now;
                    lastSize = progress.currentSize;
                    post(progress);
                }
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            throw e;
        }
        progress.status = Progress.FINISH;
        post(progress);
        return file;
    }

    /** Hands a snapshot to the main thread, as the download goes on changing the original. */
    private void post(Progress progress) {
        Progress copy = progress.copy();
        OkGo.getInstance().getDelivery().post(() -> downloadProgress(copy));
    }
}
