// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.request;

public class PutRequest<T> extends BaseRequest<T, PutRequest<T>> {
    public PutRequest(String url) {
        super("PUT", url);
    }
}
