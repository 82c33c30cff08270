/*
 * Stand-in for XXPermissions' com.hjq.permissions.Permission (served by no registry here): the
 * permission names the app asks for.
 */
package com.hjq.permissions;

public final class Permission {
    public static final String CAMERA = "android.permission.CAMERA";
    /** On API 30+ "all files access"; below 30 XXPermissions treats it as READ/WRITE_EXTERNAL_STORAGE. */
    public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    private Permission() {
    }
}
