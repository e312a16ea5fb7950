// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

/** One HTTP request of the given method; execute sends it and answers on the main thread. */
public abstract class BaseRequest<T, R extends BaseRequest<T, R>> {
    private static final Set<String> METHODS_WITH_BODY = Set.of("POST", "PUT", "PATCH");

    private final String method;
    private final Request.Builder builder;

    BaseRequest(String method, String url) {
        this.method = method;
        this.builder = new Request.Builder().url(url);
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        builder.tag(tag);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(HttpHeaders headers) {
        for (Map.Entry<String, String> header : headers.headersMap.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return (R) this;
    }

    public void execute(StringCallback callback) {
        // POST, PUT and PATCH always send an empty body here, while OkGo sends the parameters or
        // content set on the request.
        RequestBody body = METHODS_WITH_BODY.contains(method) ? RequestBody.create(null, new byte[0]) : null;
        Handler mainThread = new Handler(Looper.getMainLooper());
        OkGo.getInstance().getOkHttpClient().newCall(builder.method(method, body).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                Response<String> answer = new Response<>(response.body().string(), response.headers());
                boolean successful = response.isSuccessful();
                mainThread.post(() -> {
                    if (successful) {
                        callback.onSuccess(answer);
                    } else {
                        callback.onError(answer);
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("OkGo", method + " " + call.request().url() + " failed", e);
                // A network failure reaches onError with null body and headers; OkGo would carry
                // the exception in the response.
                mainThread.post(() -> callback.onError(new Response<>(null, null)));
            }
        });
    }
}
