// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.model;

import okhttp3.Headers;

public class Response<T> {
    private final T body;
    private final Headers headers;

    public Response(T body, Headers headers) {
        this.body = body;
        this.headers = headers;
    }

    public T body() {
        return body;
    }

    public Headers headers() {
        return headers;
    }
}
