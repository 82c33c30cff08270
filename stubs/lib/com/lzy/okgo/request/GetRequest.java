/*
 * Stand-in for OkGo's com.lzy.okgo.request.GetRequest (com.lzy.net:okgo, served by no registry here).
 */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request buildRequest() {
        // Only url and tag reach this request; OkGo's GetRequest also adds its headers and query
        // params.
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(getUrl()).get();
        if (getTag() != null) builder.tag(getTag());
        return builder.build();
    }
}
