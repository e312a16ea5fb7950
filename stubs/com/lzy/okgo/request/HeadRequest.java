// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.request;

public class HeadRequest<T> extends BaseRequest<T, HeadRequest<T>> {
    public HeadRequest(String url) {
        super("HEAD", url);
    }
}
