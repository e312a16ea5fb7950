// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.request;

public class GetRequest<T> extends BaseRequest<T, GetRequest<T>> {
    public GetRequest(String url) {
        super("GET", url);
    }
}
