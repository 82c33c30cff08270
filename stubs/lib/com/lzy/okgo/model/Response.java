/*
 * Stand-in for OkGo's com.lzy.okgo.model.Response (com.lzy.net:okgo, served by no registry here):
 * the body on success, the failure otherwise.
 */
package com.lzy.okgo.model;

public final class Response<T> {
    private final T body;
    private final Throwable exception;
    private final okhttp3.Response rawResponse;

    private Response(T body, Throwable exception, okhttp3.Response rawResponse) {
        this.body = body;
        this.exception = exception;
        this.rawResponse = rawResponse;
    }

    public static <T> Response<T> success(T body, okhttp3.Response raw) {
        return new Response<>(body, null, raw);
    }

    public static <T> Response<T> error(Throwable exception, okhttp3.Response raw) {
        return new Response<>(null, exception, raw);
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return exception;
    }

    /** The HTTP status, or -1 when no answer came. */
    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }

    public okhttp3.Response getRawResponse() {
        return rawResponse;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    @Override
    public String toString() {
        return isSuccessful() ? "Response{code=" + code() + ", body=" + body + "}"
                : "Response{code=" + code() + ", exception=" + exception + "}";
    }
}
