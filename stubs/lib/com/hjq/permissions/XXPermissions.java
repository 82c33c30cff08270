/*
 * Stand-in for XXPermissions (com.hjq.permissions.XXPermissions, served by no registry here): checks
 * and requests through Android's own API. MANAGE_EXTERNAL_STORAGE means
 * Environment.isExternalStorageManager() on API 30+ (asked on the system's all-files-access page)
 * and READ/WRITE_EXTERNAL_STORAGE below 30; other permissions are ordinary runtime permissions,
 * requested from a headless Fragment, so the context must be a FragmentActivity for a request.
 */
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class XXPermissions {
    private static final String TAG = "XXPermissions";

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    /** context: the asking Activity (a FragmentActivity, so a request can be shown). */
    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String permission) {
        if (!permissions.contains(permission)) permissions.add(permission);
        return this;
    }

    /**
     * All granted already: onGranted(all, true) at once. Otherwise asks, then reports
     * onGranted(granted, all) when any is granted and onDenied(denied, never) when any is denied.
     */
    public void request(OnPermissionCallback callback) {
        if (context == null) {
            Log.w(TAG, "request: no context (a detached Fragment?), nothing asked");
            return;
        }
        if (denied(context, permissions).isEmpty()) {
            callback.onGranted(new ArrayList<>(permissions), true);
        } else if (context instanceof FragmentActivity) {
            PermissionFragment.start((FragmentActivity) context, permissions, callback);
        } else {
            Log.w(TAG, "request: " + context + " is no FragmentActivity, cannot ask");
            report(context, permissions, callback);
        }
    }

    /** Opens the app's details page in the system settings, where permissions can be granted. */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        if (context == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static boolean isGranted(Context context, String permission) {
        if (isAllFilesAccess(permission)) return isExternalStorageManager();
        for (String p : runtimeNames(permission)) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * All files access (API 30+). The same as Environment.isExternalStorageManager(), which asks
     * about the primary shared storage, named here so that it also works under Robolectric.
     */
    static boolean isExternalStorageManager() {
        return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }

    /** On API 30+ MANAGE_EXTERNAL_STORAGE is a settings page toggle, not a runtime permission. */
    static boolean isAllFilesAccess(String permission) {
        return Permission.MANAGE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** The runtime permissions that stand for permission on this device (none for all-files access). */
    static List<String> runtimeNames(String permission) {
        if (isAllFilesAccess(permission)) return Collections.emptyList();
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            return Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Collections.singletonList(permission);
    }

    static List<String> denied(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String p : permissions) if (!isGranted(context, p)) denied.add(p);
        return denied;
    }

    /** Reports the current state of permissions to callback. */
    static void report(Context context, List<String> permissions, OnPermissionCallback callback) {
        List<String> denied = denied(context, permissions);
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
        if (denied.isEmpty()) return;
        boolean never = false;
        if (context instanceof Activity) {
            for (String p : denied) {
                // All-files access has no rationale: once declined, only settings grant it.
                if (isAllFilesAccess(p)) never = true;
                for (String name : runtimeNames(p)) {
                    if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, name)) {
                        never = true;
                    }
                }
            }
        }
        callback.onDenied(denied, never);
    }

    /**
     * Headless Fragment doing one request: first the all-files-access settings page if needed
     * (re-checked when the user comes back), then the runtime permission dialog, then the report.
     */
    public static final class PermissionFragment extends Fragment {
        private static final int REQUEST_ALL_FILES = 1;
        private static final int REQUEST_RUNTIME = 2;

        private List<String> permissions;
        private OnPermissionCallback callback;
        private boolean started;

        static void start(FragmentActivity activity, List<String> permissions, OnPermissionCallback callback) {
            PermissionFragment fragment = new PermissionFragment();
            fragment.permissions = new ArrayList<>(permissions);
            fragment.callback = callback;
            activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Re-created by the system after the process or activity was rebuilt: the caller is gone.
            if (callback == null) remove();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (started || callback == null) return;
            started = true;
            for (String p : permissions) {
                if (isAllFilesAccess(p) && !isExternalStorageManager() && openAllFilesAccessPage()) return;
            }
            requestRuntime();
        }

        @SuppressWarnings("deprecation")
        private boolean openAllFilesAccessPage() {
            String pkg = requireContext().getPackageName();
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.fromParts("package", pkg, null)), REQUEST_ALL_FILES);
                return true;
            } catch (ActivityNotFoundException e) {
                try {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST_ALL_FILES);
                    return true;
                } catch (ActivityNotFoundException e2) {
                    Log.w(TAG, "no all-files-access settings page", e2);
                    return false;
                }
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_ALL_FILES) requestRuntime();
        }

        @SuppressWarnings("deprecation")
        private void requestRuntime() {
            List<String> ask = new ArrayList<>();
            for (String p : permissions) {
                for (String name : runtimeNames(p)) {
                    if (ContextCompat.checkSelfPermission(requireContext(), name) != PackageManager.PERMISSION_GRANTED
                            && !ask.contains(name)) {
                        ask.add(name);
                    }
                }
            }
            if (ask.isEmpty()) {
                finish();
            } else {
                requestPermissions(ask.toArray(new String[0]), REQUEST_RUNTIME);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            super.onRequestPermissionsResult(requestCode, names, results);
            if (requestCode == REQUEST_RUNTIME) finish();
        }

        private void finish() {
            FragmentActivity activity = getActivity();
            OnPermissionCallback cb = callback;
            callback = null;
            remove();
            if (activity != null && cb != null) report(activity, permissions, cb);
        }

        private void remove() {
            if (isAdded()) getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
