/*
 * Stand-in for XXPermissions' com.hjq.permissions.OnPermissionCallback (served by no registry
 * here). Java's List<String> lets the Kotlin callers override with MutableList<String> or
 * List<String?> alike.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** permissions: the granted ones; all: every requested permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** permissions: the denied ones; never: only the settings page can grant them now. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
