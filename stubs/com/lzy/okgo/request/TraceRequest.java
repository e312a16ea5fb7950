// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.request;

public class TraceRequest<T> extends BaseRequest<T, TraceRequest<T>> {
    public TraceRequest(String url) {
        super("TRACE", url);
    }
}
