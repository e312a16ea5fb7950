// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.request;

public class DeleteRequest<T> extends BaseRequest<T, DeleteRequest<T>> {
    public DeleteRequest(String url) {
        super("DELETE", url);
    }
}
