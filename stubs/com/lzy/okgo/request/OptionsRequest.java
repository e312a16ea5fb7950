// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.request;

public class OptionsRequest<T> extends BaseRequest<T, OptionsRequest<T>> {
    public OptionsRequest(String url) {
        super("OPTIONS", url);
    }
}
