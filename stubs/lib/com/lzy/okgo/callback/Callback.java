/*
 * Stand-in for OkGo's com.lzy.okgo.callback.Callback (com.lzy.net:okgo, served by no registry
 * here): what Request.execute() drives. convertResponse runs on the background thread, the others
 * on the main thread.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

@SuppressWarnings("rawtypes")
public interface Callback<T> {
    void onStart(Request<T, ? extends Request> request);

    void onSuccess(Response<T> response);

    void onError(Response<T> response);

    void downloadProgress(Progress progress);

    /** Turns a 2xx answer into the body; runs on the background thread. */
    T convertResponse(okhttp3.Response response) throws Throwable;
}
