/*
 * Stand-in for OkGo (com.lzy.net:okgo), which no registry here serves: only the members the app
 * calls. OkGo.get(url).tag(tag).execute(callback) downloads with OkHttp on a background thread and
 * calls the callback on the main thread.
 */
package com.lzy.okgo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.GetRequest;

import okhttp3.OkHttpClient;

public final class OkGo {
    private static final OkGo INSTANCE = new OkGo();

    private OkHttpClient client;
    private Handler delivery;

    private OkGo() {
    }

    public static OkGo getInstance() {
        return INSTANCE;
    }

    /** Called once from the Application's onCreate. */
    public OkGo init(Application app) {
        return this;
    }

    /** A GET request; execute(callback) runs it. */
    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public synchronized OkHttpClient getOkHttpClient() {
        if (client == null) client = new OkHttpClient();
        return client;
    }

    /** Posts callbacks to the main thread. */
    public synchronized Handler getDelivery() {
        if (delivery == null) delivery = new Handler(Looper.getMainLooper());
        return delivery;
    }
}
