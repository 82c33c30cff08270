/*
 * Stand-in for OkGo's com.lzy.okgo.model.Response (com.lzy.net:okgo, served by no registry here):
 * the body on success, null after a failure.
 */
package com.lzy.okgo.model;

public final class Response<T> {
    private final T body;

    private Response(T body) {
        this.body = body;
    }

    public static <T> Response<T> success(T body) {
        return new Response<>(body);
    }

    public static <T> Response<T> error() {
        return new Response<>(null);
    }

    public T body() {
        return body;
    }
}
