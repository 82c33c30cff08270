/*
 * Stand-in for the picker screen of the com.rain.crow photo picker (served by no registry here).
 * Lists the pictures or videos in the shared storage's DCIM, Pictures, Movies and Download folders
 * (with their subfolders) and in its root, newest first, found by file extension; thumbnails go
 * through the configured ImageLoader. Tapping selects up to the maximum; "完成" writes a compressed
 * JPEG copy of each picked picture into the app cache when compression is on, then hands the list to
 * the callback. Views are built in code, so the library needs no resources. No camera entry and no
 * clipping: showCamera, clipCircle and showOriginal are accepted and ignored.
 * Needs a manifest entry: <activity android:name="com.rain.crow.ui.PhotoPickActivity" />
 */
package com.rain.crow.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.rain.crow.PhotoPick;
import com.rain.crow.bean.MediaData;
import com.rain.crow.controller.PhotoPickConfig;
import com.rain.crow.impl.PhotoSelectCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhotoPickActivity extends FragmentActivity {
    private static final String TAG = "PhotoPickActivity";
    private static final List<String> IMAGE_EXTENSIONS =
            Arrays.asList("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif");
    private static final List<String> VIDEO_EXTENSIONS =
            Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi", "m4v");
    private static final int MAX_FOLDER_DEPTH = 8;
    /** Longest side of a compressed copy, at least; sampling halves the size down to it. */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    /** The request build() made; a callback cannot travel in an Intent. */
    private static PhotoPickConfig pending;

    private PhotoPickConfig config;
    private final List<String> items = new ArrayList<>();
    private final List<String> selected = new ArrayList<>();
    private final GridAdapter adapter = new GridAdapter();
    private TextView confirm;
    private TextView empty;
    private boolean working;

    /** Opens the picker for config; context null falls back to PhotoPick's application context. */
    public static void open(Context context, PhotoPickConfig config) {
        Context from = context != null ? context : PhotoPick.getContext();
        if (from == null) {
            Log.w(TAG, "open: no context (pass an Activity or call PhotoPick.init)");
            return;
        }
        pending = config;
        Intent intent = new Intent(from, PhotoPickActivity.class);
        if (!(from instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = pending;
        if (config == null) { // re-created after the process died: the caller is gone
            finish();
            return;
        }
        setContentView(buildViews());
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && pending == config) pending = null;
    }

    private String kind() {
        return config.mimeType == PhotoPickConfig.MIME_TYPE_IMAGE ? "图片"
                : config.mimeType == PhotoPickConfig.MIME_TYPE_VIDEO ? "视频" : "图片或视频";
    }

    private View buildViews() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF333333);
        TextView cancel = barText("取消");
        cancel.setOnClickListener(v -> finish());
        TextView title = barText("选择" + kind());
        title.setGravity(Gravity.CENTER);
        confirm = barText("");
        confirm.setOnClickListener(v -> confirm());
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(confirm);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(this, 48)));

        FrameLayout body = new FrameLayout(this);
        GridView grid = new GridView(this);
        grid.setNumColumns(config.spanCount);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(this, 2));
        grid.setVerticalSpacing(dp(this, 2));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(position));
        empty = new TextView(this);
        empty.setGravity(Gravity.CENTER);
        empty.setText("正在加载…");
        body.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        body.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        grid.setEmptyView(empty);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        updateConfirm();
        return root;
    }

    private TextView barText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setPadding(dp(this, 14), 0, dp(this, 14), 0);
        return view;
    }

    private void load() {
        final int mimeType = config.mimeType;
        new Thread(() -> {
            List<String> found = scan(mimeType);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                items.clear();
                items.addAll(found);
                empty.setText("没有找到" + kind());
                adapter.notifyDataSetChanged();
            });
        }, "PhotoPick-scan").start();
    }

    /** The matching files' paths, newest first. */
    static List<String> scan(int mimeType) {
        File root = Environment.getExternalStorageDirectory();
        List<File> found = new ArrayList<>();
        for (String folder : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
                Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS}) {
            walk(new File(root, folder), mimeType, found, 0);
        }
        File[] top = root.listFiles();
        if (top != null) {
            for (File f : top) if (f.isFile() && matches(f.getName(), mimeType)) found.add(f);
        }
        Map<File, Long> modified = new HashMap<>();
        for (File f : found) modified.put(f, f.lastModified());
        found.sort((a, b) -> Long.compare(modified.get(b), modified.get(a)));
        List<String> paths = new ArrayList<>();
        for (File f : found) paths.add(f.getAbsolutePath());
        return paths;
    }

    private static void walk(File dir, int mimeType, List<File> out, int depth) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.getName().startsWith(".")) continue; // .thumbnails, .trashed-…, .nomedia folders
            if (f.isDirectory()) {
                if (depth < MAX_FOLDER_DEPTH) walk(f, mimeType, out, depth + 1);
            } else if (matches(f.getName(), mimeType) && f.length() > 0) {
                out.add(f);
            }
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean isVideo(String name) {
        return VIDEO_EXTENSIONS.contains(extension(name));
    }

    private static boolean matches(String name, int mimeType) {
        boolean image = IMAGE_EXTENSIONS.contains(extension(name));
        boolean video = isVideo(name);
        if (mimeType == PhotoPickConfig.MIME_TYPE_IMAGE) return image;
        if (mimeType == PhotoPickConfig.MIME_TYPE_VIDEO) return video;
        return image || video;
    }

    private void toggle(int position) {
        if (working) return;
        String path = items.get(position);
        if (selected.remove(path)) {
            // unselected
        } else if (config.maxPickSize == 1) {
            selected.clear();
            selected.add(path);
        } else if (selected.size() >= config.maxPickSize) {
            Toast.makeText(this, "最多只能选择" + config.maxPickSize + "个", Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        confirm.setText("完成(" + selected.size() + "/" + config.maxPickSize + ")");
        boolean enabled = !selected.isEmpty() && !working;
        confirm.setEnabled(enabled);
        confirm.setAlpha(enabled ? 1f : 0.5f);
    }

    private void confirm() {
        if (selected.isEmpty() || working) return;
        working = true;
        updateConfirm();
        final List<String> paths = new ArrayList<>(selected);
        final boolean compress = config.startCompression;
        final File cacheDir = new File(getCacheDir(), "photo_pick");
        final PhotoSelectCallback callback = config.callback;
        new Thread(() -> {
            List<MediaData> result = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                MediaData data = new MediaData(paths.get(i));
                if (compress && !isVideo(paths.get(i))) data.setCompressionPath(compress(cacheDir, paths.get(i), i));
                result.add(data);
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return; // cancelled meanwhile
                if (callback != null) callback.selectResult(result);
                finish();
            });
        }, "PhotoPick-compress").start();
    }

    /** A JPEG copy at most about MAX_SIDE on its longest side, upright; the original path if it cannot be made. */
    static String compress(File dir, String path, int index) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return path;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) return path;
            bitmap = upright(path, bitmap);
            if (!dir.isDirectory() && !dir.mkdirs()) return path;
            File out = new File(dir, "IMG_" + System.currentTimeMillis() + "_" + index + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)) return path;
            } finally {
                bitmap.recycle();
            }
            return out.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "compress failed, keeping " + path, e);
            return path;
        }
    }

    /** Turns bitmap as the file's EXIF orientation says, since the JPEG copy carries no EXIF. */
    private static Bitmap upright(String path, Bitmap bitmap) {
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) { // no readable EXIF: take the picture as it is
            return bitmap;
        }
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (turned != bitmap) bitmap.recycle();
        return turned;
    }

    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private final class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = convertView instanceof Cell ? (Cell) convertView : new Cell(PhotoPickActivity.this);
            String path = items.get(position);
            if (!path.equals(cell.path)) {
                cell.path = path;
                cell.video.setVisibility(isVideo(path) ? View.VISIBLE : View.GONE);
                config.imageLoader.displayImage(PhotoPickActivity.this, path, cell.image);
            }
            cell.setOrder(selected.indexOf(path));
            return cell;
        }
    }

    /** A square thumbnail with a round badge showing its place in the selection. */
    static final class Cell extends FrameLayout {
        final ImageView image;
        final TextView badge;
        final TextView video;
        String path;

        Cell(Context context) {
            super(context);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(0xFFEEEEEE);
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            badge = new TextView(context);
            badge.setGravity(Gravity.CENTER);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            LayoutParams badgeParams = new LayoutParams(dp(context, 22), dp(context, 22), Gravity.TOP | Gravity.END);
            badgeParams.setMargins(0, dp(context, 6), dp(context, 6), 0);
            addView(badge, badgeParams);
            video = new TextView(context);
            video.setText("▶");
            video.setTextColor(Color.WHITE);
            video.setShadowLayer(3, 0, 0, Color.BLACK);
            LayoutParams videoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            videoParams.setMargins(dp(context, 6), 0, 0, dp(context, 4));
            addView(video, videoParams);
        }

        /** order: the place in the selection from 0, or -1 when not selected. */
        void setOrder(int order) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setStroke(dp(getContext(), 1.5f), Color.WHITE);
            circle.setColor(order >= 0 ? 0xFF1AAD19 : 0x33000000);
            badge.setBackground(circle);
            badge.setText(order >= 0 ? String.valueOf(order + 1) : "");
            if (order >= 0) image.setColorFilter(0x66000000);
            else image.clearColorFilter();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec); // square
        }
    }
}
