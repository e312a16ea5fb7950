// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.request;

public class PatchRequest<T> extends BaseRequest<T, PatchRequest<T>> {
    public PatchRequest(String url) {
        super("PATCH", url);
    }
}
