/*
 * Stand-in for the photo picker library of package com.rain.crow (served by no registry here):
 * PhotoPick keeps the application context and shows toasts with it.
 */
package com.rain.crow;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public final class PhotoPick {
    private static Context appContext;

    private PhotoPick() {
    }

    /** Called once from the Application's onCreate. */
    public static void init(Application application) {
        appContext = application.getApplicationContext();
    }

    /** The context given to init(), or null before it. */
    public static Context getContext() {
        return appContext;
    }

    public static void toast(String message) {
        if (appContext == null) {
            Log.w("PhotoPick", "toast before PhotoPick.init: " + message);
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show());
        }
    }
}
