/*
 * Stand-in for OkGo's com.lzy.okgo.request.base.Request (com.lzy.net:okgo, served by no registry
 * here). R is the concrete request type, so tag() keeps the chain typed. execute() sends the call
 * with OkHttp on OkHttp's own background thread; the callback's onStart, downloadProgress and
 * onSuccess or onError run on the main thread. A non-2xx answer or an IO failure goes to onError.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;

@SuppressWarnings("rawtypes")
public abstract class Request<T, R extends Request> {
    private final String url;
    private Object tag;

    protected Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    protected abstract okhttp3.Request buildRequest();

    public void execute(final Callback<T> callback) {
        final Handler main = OkGo.getInstance().getDelivery();
        main.post(() -> callback.onStart(this));
        final okhttp3.Request request;
        try {
            request = buildRequest();
        } catch (IllegalArgumentException e) { // a malformed url
            main.post(() -> callback.onError(Response.<T>error()));
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(Response.<T>error()));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                try (raw) {
                    if (!raw.isSuccessful()) {
                        main.post(() -> callback.onError(Response.<T>error()));
                        return;
                    }
                    T body = callback.convertResponse(raw);
                    main.post(() -> callback.onSuccess(Response.success(body)));
                } catch (Throwable e) {
                    main.post(() -> callback.onError(Response.<T>error()));
                }
            }
        });
    }
}
