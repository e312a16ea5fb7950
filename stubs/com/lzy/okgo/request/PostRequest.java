// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.request;

public class PostRequest<T> extends BaseRequest<T, PostRequest<T>> {
    public PostRequest(String url) {
        super("POST", url);
    }
}
