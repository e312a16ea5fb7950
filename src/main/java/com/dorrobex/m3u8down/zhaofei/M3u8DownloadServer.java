/*
 * Exposes a shared m3u8 download server to the hybrid web layer: each jsmethod_ entry reads its
 * parameters from the UZModuleContext, forwards the call to the DownloadServer singleton, and
 * converts the asynchronous callback into a JSON reply. Every reply carries a boolean "status";
 * failures go through error() with the message under "msg", and successes add fields such as
 * "videoId". Because all calls go through DownloadServer.getInstance(), every module instance
 * drives one server state. Passing a url through makeRealPath in start, pause and isDownloadFinish
 * means the same input resolves to the same key in each of them.
 */
package com.dorrobex.m3u8down.zhaofei;

import android.text.TextUtils;

import com.soft.m3u8down.m3u8downloader.BaseControlServer;
import com.soft.m3u8down.m3u8downloader.DownloadServer;
import com.soft.m3u8down.m3u8downloader.IOnCallback;
import com.soft.m3u8down.m3u8downloader.IOnDownloadListener;
import com.soft.m3u8down.m3u8downloader.ISizeCallback;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class M3u8DownloadServer extends UZModule {

    public M3u8DownloadServer(UZWebView webView) {
        super(webView);
        String path = makeRealPath("fs://") + "M3u8Downloader";
        DownloadServer.getInstance().setWebPath(context(), path);
    }

    /**
     * Replies once, when the server reports the outcome of starting on the requested port.
     */
    public void jsmethod_startServer(final UZModuleContext moduleContext) {
        // Falls back to port 8686 when the caller gives no "port".
        int port = moduleContext.optInt("port", 8686);
        DownloadServer.getInstance().startServer(port, new BaseControlServer() {
            @Override
            public void onComplete(boolean isSuccess, String msg) {
                // A failed start returns {"status":false} as the result and the server's message
                // under "msg" in the error object.
                if (isSuccess) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    moduleContext.success(ret, true);
                } else {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", msg);
                    moduleContext.error(ret, err, true);
                }
            }
        });
    }

    /**
     * Reports success right after calling stopServer, without a callback from the server, so the
     * reply cannot reflect a stop failure.
     */
    public void jsmethod_stopServer(final UZModuleContext moduleContext) {
        DownloadServer.getInstance().stopServer();
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * Registers a delegate that turns each download event into a reply tagged under "evenType",
     * with url, videoId and state in "data", plus one extra field for success, progress or error
     * events.
     */
    public void jsmethod_addEventListener(final UZModuleContext moduleContext) {
        DownloadServer.getInstance().addDelegate(new IOnDownloadListener() {
            @Override
            public void onDownloadPrepare(String url, String videoId, int state) {
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", url);
                setJSONObject(data, "videoId", videoId);
                setJSONObject(data, "state", state);

                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadPending");
                setJSONObject(ret, "data", data);
                // Unlike the one-shot replies elsewhere, which pass true, every event reply here
                // passes false as the last argument to success().
                moduleContext.success(ret, false);
            }

            @Override
            public void onDownloadSuccess(String url, String videoId, int state, String totalSize) {
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", url);
                setJSONObject(data, "videoId", videoId);
                setJSONObject(data, "state", state);
                setJSONObject(data, "totalSize", totalSize);

                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadSuccess");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret, false);
            }

            @Override
            public void onDownloadProgress(String url, String videoId, int state, String progress) {
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", url);
                setJSONObject(data, "videoId", videoId);
                setJSONObject(data, "state", state);
                setJSONObject(data, "progress", progress);

                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadProgress");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret, false);
            }

            @Override
            public void onDownloadPending(String url, String videoId, int state) {
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", url);
                setJSONObject(data, "videoId", videoId);
                setJSONObject(data, "state", state);

                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadPending");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret, false);
            }

            @Override
            public void onDownloadPause(String url, String videoId, int state) {
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", url);
                setJSONObject(data, "videoId", videoId);
                setJSONObject(data, "state", state);

                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadPause");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret, false);
            }

            @Override
            public void onDownloadError(String url, String videoId, int state, String errorMsg) {
                JSONObject data = new JSONObject();
                setJSONObject(data, "url", url);
                setJSONObject(data, "videoId", videoId);
                setJSONObject(data, "state", state);
                setJSONObject(data, "errorMsg", errorMsg);

                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onDownloadError");
                setJSONObject(ret, "data", data);
                moduleContext.success(ret, false);
            }
        });
    }

    /**
     * Queues or resumes a download of an m3u8 url with optional request headers, a worker count
     * and a connection timeout, then replies once with the videoId or an error.
     */
    public void jsmethod_start(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");
        JSONObject jsonObject = moduleContext.optJSONObject("headers");
        // Defaults are 5 for "threadCount" and 15 for "connTimeout" when the caller omits them;
        // the values are passed on unchecked.
        int maxRunCount = moduleContext.optInt("threadCount", 5);
        int timeOut = moduleContext.optInt("connTimeout", 15);
        // TextUtils.isEmpty is true for both null and "", so a missing url and an empty url both
        // get the "url is null" error, and the method returns before contacting the server.
        if (TextUtils.isEmpty(url)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "url is null");
            moduleContext.error(ret, err, true);
            return;
        }
        String realUrl = makeRealPath(url);
        Map<String, String> headers = new HashMap<>();
        // Without a "headers" object the server still receives a map, just an empty one.
        if (jsonObject != null) {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optString stringifies non-string values. For example, {"Referer":"a","n":3}
                // becomes the map {Referer=a, n=3}, with both values held as strings.
                headers.put(key, jsonObject.optString(key));
            }
        }
        // Only the callback replies to the caller, so the reply arrives when the server invokes
        // onComplete, not when start returns.
        DownloadServer.getInstance().start(realUrl, headers, maxRunCount, timeOut, new IOnCallback() {
            @Override
            public void onComplete(boolean isSuccess, String videoId, String msg) {
                if (isSuccess) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "videoId", videoId);
                    moduleContext.success(ret, true);
                } else {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", msg);
                    moduleContext.error(ret, err, true);
                }
            }
        });

    }

    /**
     * Same url validation and makeRealPath resolution as start, so a pause finds the download that
     * start created from the same input.
     */
    public void jsmethod_pause(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");
        if (TextUtils.isEmpty(url)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "url is null");
            moduleContext.error(ret, err, true);
            return;
        }
        String realUrl = makeRealPath(url);
        DownloadServer.getInstance().pause(realUrl, new IOnCallback() {
            @Override
            public void onComplete(boolean isSuccess, String videoId, String msg) {
                if (isSuccess) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "videoId", videoId);
                    moduleContext.success(ret, true);
                } else {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", msg);
                    moduleContext.error(ret, err, true);
                }
            }
        });
    }

    /**
     * Asks the server whether the url has been fully downloaded and, if it has, returns where the
     * local copy can be reached.
     */
    public void jsmethod_isDownloadFinish(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");
        if (TextUtils.isEmpty(url)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "url is null");
            moduleContext.error(ret, err, true);
            return;
        }
        String realUrl = makeRealPath(url);
        DownloadServer.getInstance().isDownloadFinish(realUrl, new IOnCallback() {
            @Override
            public void onComplete(boolean isSuccess, String videoId, String msg) {
                if (isSuccess) {
                    JSONObject data = new JSONObject();
                    // On success the server's msg argument carries the local url, so it is placed
                    // under "data.localUrl" rather than under "msg".
                    setJSONObject(data, "localUrl", msg);
                    setJSONObject(data, "videoId", videoId);
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "data", data);
                    moduleContext.success(ret, true);
                } else {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", msg);
                    moduleContext.error(ret, err, true);
                }
            }
        });
    }

    /**
     * Replies with the cache size reported by the server; this path has no error branch and always
     * reports status true.
     */
    @UzJavascriptMethod
    public void jsmethod_getCacheSize(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");
        // The url is passed as given: it is neither checked for emptiness nor resolved through
        // makeRealPath, unlike start, pause and isDownloadFinish.
        DownloadServer.getInstance().getCacheSize(url, new ISizeCallback() {
            @Override
            public void onComplete(double size) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "cacheSize", size);
                moduleContext.success(ret, true);
            }
        });

    }

    /**
     * Clears cached data for the given url, again passed raw, and replies with the outcome the
     * server reports.
     */
    @UzJavascriptMethod
    public void jsmethod_clearCache(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");
        DownloadServer.getInstance().clearCache(url, new BaseControlServer() {
            @Override
            public void onComplete(boolean isSuccess, String msg) {
                if (isSuccess) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    moduleContext.success(ret, true);
                } else {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "msg", msg);
                    moduleContext.error(ret, err, true);
                }
            }
        });
    }

    /**
     * Puts a value into a JSON object and silently skips null or empty keys; any exception from
     * put is swallowed, so the key is simply missing from the reply.
     */
    public void setJSONObject(JSONObject jsonObject, String key, Object value) {
        try {
            if (!TextUtils.isEmpty(key)) {
                // org.json rejects NaN and infinite doubles, so a cacheSize of Double.NaN would
                // leave "cacheSize" absent while "status" is still true.
                jsonObject.put(key, value);
            }
        } catch (Exception ignored) {

        }
    }
}
