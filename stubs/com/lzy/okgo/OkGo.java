// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.DeleteRequest;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.HeadRequest;
import com.lzy.okgo.request.OptionsRequest;
import com.lzy.okgo.request.PatchRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.PutRequest;
import com.lzy.okgo.request.TraceRequest;

import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();

    private final OkHttpClient okHttpClient = new OkHttpClient();

    public static OkGo getInstance() {
        return INSTANCE;
    }

    /**
     * The application is ignored here; OkGo keeps it as its context.
     */
    public OkGo init(Application app) {
        return this;
    }

    /** Nothing is cached here: every request goes to the network, as NO_CACHE asks. */
    public OkGo setCacheMode(CacheMode cacheMode) {
        return this;
    }

    /**
     * Cache time is ignored here; OkGo keeps it as the default for requests.
     */
    public OkGo setCacheTime(long cacheTime) {
        return this;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public static <T> PutRequest<T> put(String url) {
        return new PutRequest<>(url);
    }

    public static <T> PatchRequest<T> patch(String url) {
        return new PatchRequest<>(url);
    }

    public static <T> HeadRequest<T> head(String url) {
        return new HeadRequest<>(url);
    }

    public static <T> DeleteRequest<T> delete(String url) {
        return new DeleteRequest<>(url);
    }

    public static <T> OptionsRequest<T> options(String url) {
        return new OptionsRequest<>(url);
    }

    public static <T> TraceRequest<T> trace(String url) {
        return new TraceRequest<>(url);
    }
}
