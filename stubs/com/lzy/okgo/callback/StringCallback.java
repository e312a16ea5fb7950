// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.callback;

import android.util.Log;

import com.lzy.okgo.model.Response;

/** Takes a request's answer as text, on the main thread. */
public abstract class StringCallback {

    public abstract void onSuccess(Response<String> response);

    public void onError(Response<String> response) {
        Log.e("OkGo", "request failed: " + response.body());
    }
}
