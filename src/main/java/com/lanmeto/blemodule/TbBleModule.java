/*
 * Exposes jsmethod_ entry points that the page script calls to start the X5 browser engine, open a
 * URL in a separate activity or in a WebView overlaid on the current window, and fetch URLs
 * through OkGo, sending each outcome back as JSON through the caller's UZModuleContext.
 * jsmethod_openView is the main path: it closes any earlier overlay, builds a WebView inside an
 * inflated container, and attaches a WebViewClient and WebChromeClient that stream page progress
 * and each intercepted resource request to that same context. It then loads the URL and fetches it
 * again with OkGo to report headers and, for text-like types, the body. mWebView and mContentView
 * hold the single current overlay, which loadUrl, loadScript, the history methods and closeView
 * all act on; urlList, filled by jsmethod_setFilterList, holds the regexes used to drop
 * navigations. The reporters pass false as the second argument to success, so one call's callback
 * can keep receiving the stream of results that follows.
 */
package com.lanmeto.blemodule;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.https.HttpsUtils;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.DeleteRequest;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.HeadRequest;
import com.lzy.okgo.request.OptionsRequest;
import com.lzy.okgo.request.PatchRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.PutRequest;
import com.lzy.okgo.request.TraceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one embedded WebView overlay at a time, along with the URL filter list. All of
 * this state lives in instance fields, so each module instance manages its own overlay.
 */
public class TbBleModule extends UZModule {

    /**
     * Used by the logs in init, open and the WebView clients; other log calls use literal tags of
     * their own.
     */
    public String TAG = "TbBleModule";

    /**
     * The constructor prepares networking once per module instance. Every later OkGo request made
     * by the jsmethod_ calls relies on the OkGo initialization done here.
     */
    public TbBleModule(UZWebView webView) {
        super(webView);

        // Takes the socket factory and trust manager pair that OkGo's HttpsUtils builds with no
        // arguments.
        HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory();

        new OkHttpClient.Builder()
                .sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)
                .hostnameVerifier(new HostnameVerifier() {
                    // Logs each host name being checked, then returns whatever the platform's
                    // default HttpsURLConnection verifier decides for that host and session.
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        Log.e("lyh", "111111:" + s);
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                })
                .build();
        // Any exception from OkGo initialization is printed and swallowed, so the module is still
        // built even when later OkGo calls may fail.
        try {
            // With NO_CACHE, every OkGo request in this module goes to the network instead of a
            // local cache.
            OkGo.getInstance().init(activity().getApplication())
                    .setCacheMode(CacheMode.NO_CACHE)
                    .setCacheTime(-1L);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Returns true when nowTime falls inside [startTime, endTime], both ends included. Example:
     * start 10:00 and end 12:00 give true for 12:00 through the equality test, true for 11:00, and
     * false for 12:01. A null argument throws NullPointerException.
     */
    public static boolean isEffectiveDate(Date nowTime, Date startTime,
                                          Date endTime) {
        // This exact millisecond match is needed because Calendar.after and Calendar.before are
        // strict and would reject the two end points.
        if (nowTime.getTime() == startTime.getTime()
                || nowTime.getTime() == endTime.getTime()) {
            return true;
        }

        Calendar date = Calendar.getInstance();
        date.setTime(nowTime);

        Calendar begin = Calendar.getInstance();
        begin.setTime(startTime);

        Calendar end = Calendar.getInstance();
        end.setTime(endTime);

        // Both comparisons are strict, so only times strictly between the bounds reach this true
        // branch.
        if (date.after(begin) && date.before(end)) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * 初始化 X5内核
     */
    public void jsmethod_init(final UZModuleContext uzModuleContext) {
        // 非wifi条件下允许下载X5内核
        QbSdk.setDownloadWithoutWifi(true);
        // These download and version settings are applied before initX5Environment below, so they
        // are already in place when initialization starts.
        QbSdk.setCoreMinVersion(45912);
        // The listener only logs download, install and progress numbers. None of them are sent to
        // the script.
        QbSdk.setTbsListener(new TbsListener() {

            @Override
            public void onDownloadFinish(int i) {
                Log.e(TAG, "onDownloadFinished: " + i);
            }

            @Override
            public void onInstallFinish(int i) {
                Log.e(TAG, "onInstallFinished: " + i);
            }

            @Override
            public void onDownloadProgress(int i) {
                Log.e(TAG, "Core Downloading: " + i);
            }
        });

        // Initialization is asynchronous. The caller hears back only once, from
        // onViewInitFinished, and not at the moment this method returns.
        QbSdk.initX5Environment(context(), new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                Log.i(TAG, "onViewInitFinished: " + b);
                // Code 0 is sent whether b is true or false. The value of b appears only in the
                // log, so the script cannot tell from this result which engine ended up active.
                setResult(uzModuleContext, 0, "初始化成功！");
            }

            // This callback has an empty body, so reaching core initialization does not produce a
            // result for the caller.
            @Override
            public void onCoreInitFinished() {

            }
        });
    }

    /**
     * 使用X5 打开一个网页
     */
    public void jsmethod_open(final UZModuleContext uzModuleContext) {
        String url = uzModuleContext.optString("url");
        boolean scaleEnabled = uzModuleContext.optBoolean("scaleEnabled", false);
        JSONObject titleBar = uzModuleContext.optJSONObject("titleBar");
        JSONObject headersJson = uzModuleContext.optJSONObject("headers");
        JSONObject progressJson = uzModuleContext.optJSONObject("progress");

        //通过 OkGO 请求一次该地址
        GetRequest<String> getRequest = OkGo.<String>get(url).tag(this);
        // This fetch runs alongside the activity launch below, and neither callback sends anything
        // to uzModuleContext. The page shown in the activity is loaded separately by that
        // activity.
        getRequest.execute(new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
                String result = response.body();
                String headers = response.headers().toString();
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });


        //用webview 加载这个地址
        Log.e(TAG, "跳轉頁面: X5WebViewActivity---》" + url);

        // The page opens in X5WebViewActivity, which receives only the url and scaleEnabled
        // extras. Because this page is not the module's overlay, closeView, loadUrl and the
        // history methods have no effect on it.
        Intent intent = new Intent(context(), X5WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("scaleEnabled", scaleEnabled);
        startActivity(intent);
    }


    /**
     * The WebView of the current overlay. It is null before the first openView call and again
     * after closeView destroys it.
     */
    protected WebView mWebView;
    /**
     * The inflated container placed into the window. closeView removes it from the window but
     * keeps this reference, which is why jsmethod_loadUrl also checks isShown before it uses
     * mWebView.
     */
    private View mContentView;


    private Date nowTime;
    private Date preheatStartTime;
    private Date preheatEndTime;
    private Date eventStartTime;
    private Date eventEndTime;

    /**
     * 初始化
     * 打开一个网页并按照指定坐标轴和高宽插入
     */
    public void jsmethod_openView(final UZModuleContext uzModuleContext) {
        String url = uzModuleContext.optString("url");
        boolean scaleEnabled = uzModuleContext.optBoolean("scaleEnabled", false);
        // A missing rect becomes an empty object, so every optInt below falls back to 0 and the
        // overlay gets zero width and height.
        JSONObject rect = uzModuleContext.optJSONObject("rect");
        if (rect == null) {
            rect = new JSONObject();
        }
        JSONObject headersJson = uzModuleContext.optJSONObject("headers");
        JSONObject progressJson = uzModuleContext.optJSONObject("progress");

        // Closing first keeps at most one overlay. Without this step the old container would stay
        // in the window while its WebView reference was overwritten.
        jsmethod_closeView(uzModuleContext); //先关闭上一次打开的页面
        mContentView = View.inflate(getContext(), R.layout.video_ac_insert, null);
        //rect
        int x = rect.optInt("x", 0);
        int y = rect.optInt("y", 0);
        // w and h go straight into LayoutParams as pixels. This means -1 acts as MATCH_PARENT and
        // -2 as WRAP_CONTENT, while 0 gives an invisible zero-sized box.
        int w = rect.optInt("w", 0);
        int h = rect.optInt("h", 0);
        int marginLeft = rect.optInt("marginLeft", 0);
        int marginTop = rect.optInt("marginTop", 0);
        int marginBottom = rect.optInt("marginBottom", 0);
        int marginRight = rect.optInt("marginRight", 0);
        String fixedOn = uzModuleContext.optString("fixedOn");

        Log.e("lyh", "x:" + x + "y:" + y + "w:" + w + "h:" + h + "  fixedOn:" + fixedOn);

        //UI
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        // x and y become the left and top margins. For example, rect {x:20, y:100, w:300, h:200}
        // places a 300×200 box that is 20 px from the left and 100 px from the top.
        params.leftMargin = x;
        params.topMargin = y;

        // A new WebView is built on every openView call. The previous one has already been
        // destroyed by the closeView call above.
        mWebView = new WebView(getContext()); // 声明webview

        //先加到局部
        ViewGroup container = mContentView.findViewById(R.id.yd_container);
        // The WebView goes inside yd_container, and the whole inflated view is what receives
        // params. As a result, the rect sizes and positions the container rather than the WebView
        // directly.
        container.addView(mWebView);
        //再插入当前页面
        insertViewToCurWindow(mContentView, params);

        mContentView.invalidate(); //show

        WebSettings webSetting = mWebView.getSettings();
        // JavaScript has to be enabled for the "Android" interface added in
        // initJavaScriptInterface and for scripts run through jsmethod_loadScript.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(true);
        // scaleEnabled defaults to false, so pinch zoom stays off unless the caller asks for it.
        webSetting.setSupportZoom(scaleEnabled);
        webSetting.setDatabaseEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(webSetting.getMixedContentMode());
        }

        // The clients and the JS interface are installed before loadUrl further down, so the first
        // page's onPageStarted and progress events are already reported.
        initWebViewClient(uzModuleContext, headersJson);
        initWebChromeClient(uzModuleContext);
        initJavaScriptInterface();


        HttpHeaders httpHeaders = new HttpHeaders();
        // Each caller header is copied into two places: httpHeaders for the OkGo fetch and
        // headerMap for the WebView load. This way both requests carry the same set of headers.
        Map<String, String> headerMap = new HashMap<>();
        if (headersJson != null) {
            Iterator<String> iterator = headersJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    // If reading one key fails, the error is printed and only that key is skipped;
                    // the remaining keys are still copied.
                    String value = headersJson.getString(key);
                    if (key.equals("User-Agent")) {
                        // A User-Agent entry also changes the WebView's own user agent string, not
                        // just the headers sent with this first load.
                        webSetting.setUserAgent(value);
                    }

                    httpHeaders.put(key, value);
                    headerMap.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only this first load and the navigations redirected through shouldOverrideUrlLoading
        // carry headerMap. jsmethod_loadUrl loads without it.
        mWebView.loadUrl(url, headerMap); //可以加header

        //通过 OkGO 再请求一次该地址，把结果回传
        GetRequest<String> getRequest = OkGo.<String>get(url).tag(this);
        // Sends the same header set as the WebView load, so both fetches of the URL look alike to
        // the server.
        getRequest.headers(httpHeaders); //统一新增header
        getRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The result is reported on the same context as the page progress events. Code 0
                // carries the body; code 1 carries only the headers, content type and length, with
                // response set to an empty string.
                String result = response.body();
                String headers = response.headers().toString();
                Log.e("lyh---", result);

                // A missing Content-Type gives null here, and isReload treats null as a type whose
                // body is returned.
                String contentType = response.headers().get("Content-Type");
                // A header of "Content-Length: 1024" gives 1024, and a missing header gives 0. A
                // value that is not numeric makes Long.valueOf throw inside this callback, and
                // then no result is sent.
                long contentLength = response.headers().get("Content-Length") != null ? Long.valueOf(response.headers().get("Content-Length")) : 0;
                //这里要看返回的contentType 判断是否需要重新请求
                if (isReload(contentType)) {
                    //回传
                    setResultUrl(uzModuleContext, 0, url, headers, result, contentType, contentLength);
                } else {
                    //不需要重新请求
                    setResultUrl(uzModuleContext, 1, url, headers, "", contentType, contentLength); //code 1的时候
                }


            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // On failure, only the URL is sent back through the error channel, together with a
                // fixed failure message.
                setResultError(uzModuleContext, url);
            }
        });
    }

    private void initWebViewClient(UZModuleContext uzModuleContext, JSONObject headersJson) {
        // The client captures uzModuleContext and headersJson, so every later navigation in this
        // WebView reports to the openView caller and reuses the headers it passed in.
        mWebView.setWebViewClient(new WebViewClient() {
            /**
             * Notify the host application that a page has started loading.
             *
             * @param view    The WebView that is initiating the callback.
             * @param url     The url to be loaded.
             * @param favicon The favicon for this page if it already exists in the
             *                database.
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "onPageStarted, view:" + view + ", url:" + url);
                // State 0 with progress 0 marks the start of a page load. The title may still be
                // that of the previous page.
                setResultProgress(uzModuleContext, 0, 0, view.getTitle(), url);
            }

            /**
             * Notify the host application that a page has finished loading.
             *
             * @param view The WebView that is initiating the callback.
             * @param url  The url of the page.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "onPageFinished, view:" + view + ", url:" + url);
                // State 2 with progress 100 marks a finished load. It is sent for every page that
                // finishes, including each link followed afterward.
                setResultProgress(uzModuleContext, 2, 100, view.getTitle(), url);
            }

            /**
             * Report an error to the host application.
             *
             * @param view        The WebView that is initiating the callback.
             * @param errorCode   The error code corresponding to an ERROR_* value.
             * @param description A String describing the error.
             * @param failingUrl  The url that failed to load.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged. The caller gets no result for them, apart from
                // whatever progress events have already been sent.
                Log.e(TAG, "onReceivedError: " + errorCode + ", description: " + description + ", url: " + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // A URL matching any regex in urlList is dropped. Returning true stops the
                // WebView's own load, and nothing else is loaded in its place.
                if (isFilterUrl(url)) {
                    //过滤掉这些url不在再加载
                    return true;
                }
                // The header map is rebuilt from headersJson on each navigation, so changes made
                // later to that JSON object would show up here.
                Map<String, String> headerMap = new HashMap<>();
                if (headersJson != null) {
                    Iterator<String> iterator = headersJson.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            String value = headersJson.getString(key);
                            headerMap.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.e("request", url);
                // The navigation is reloaded with the caller's headers, and returning true stops
                // the WebView from also running its own load without those headers.
                webView.loadUrl(url, headerMap);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest webResourceRequest) {
                // Reads the page request's Accept header, which is null when the request has none.
                // setResultToAu then leaves out the Accept key.
                final String accept = webResourceRequest.getRequestHeaders().get("Accept");
                String method = webResourceRequest.getMethod();
                // Each intercepted resource gets its own probe thread. This lets the callback
                // return at once, so the WebView's load never waits for the probe.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        URL url = null;
                        try {
                            url = new URL(webResourceRequest.getUrl().toString());
                            try {
                                // The probe is a separate request built with URLConnection
                                // defaults, not the page's method or headers. getContentType makes
                                // the connection, and the reported method is still the original
                                // request's method.
                                URLConnection con = url.openConnection();
                                //contentType 返回媒体类型
                                String contentType = con.getContentType();
                                // Every resource that the probe reaches produces a code 0 event on
                                // the openView context. These events are mixed with the page
                                // progress events, so the script has to tell them apart by their
                                // keys.
                                setResultToAu(uzModuleContext, 0, webResourceRequest.getUrl().toString(), webResourceRequest.getMethod(), accept, contentType);
                                // Only HTTP connections are disconnected. Other schemes that open
                                // successfully, such as file:, are left as they are.
                                if (con instanceof HttpURLConnection) {
                                    ((HttpURLConnection) con).disconnect();
                                }
                            } catch (IOException e) {
                                // If the probe fails with an IOException, the failure is printed
                                // and nothing is reported for that resource.
                                e.printStackTrace();
                            }

                        } catch (MalformedURLException e) {
                            // Schemes that java.net.URL does not know, such as blob:, throw
                            // MalformedURLException here, so those resources are never reported.
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();

                // The result from the parent class is returned, so the WebView still loads each
                // resource itself and the probe never replaces the response.
                return super.shouldInterceptRequest(view, webResourceRequest);
            }

        });
    }

    /**
     * Performs a blocking OkHttp call with the given headers and wraps the body stream as a
     * WebResourceResponse. Any exception, including a null body or a null body type, ends in null.
     * Returning null from a shouldInterceptRequest handler lets the WebView load the request
     * normally.
     */
    private WebResourceResponse getNewResponse(String url, Map<String, String> headers) {
        try {
            OkHttpClient httpClient = new OkHttpClient();
            Request.Builder builder = new Request.Builder()
                    .url(url.trim());
            for (String k : headers.keySet()) {
                String v = headers.get(k);
                builder.addHeader(k, v);
            }
            Request request = builder.build();
            // execute() blocks the calling thread until the response arrives.
            okhttp3.Response response = httpClient.newCall(request).execute();

            // If there is no Content-Type header, the fallback is only the main type taken from
            // the body, for example "text" rather than "text/html".
            String contentType = response.header("Content-Type", response.body().contentType().type());
            Log.e("lyh", contentType);
            // Worked example: "text/html; charset=UTF-8" loses the charset part (the match ignores
            // case) and becomes "text/html; ". The semicolon step below then turns it into
            // "text/html".
            if (contentType.toLowerCase().contains("charset=utf-8")) {
                contentType = contentType.replaceAll("(?i)charset=utf-8", "");
            }
            // conentType 中不能带有分号
            if (contentType.contains(";")) {
                contentType = contentType.replaceAll(";", "");
                contentType = contentType.trim();
            }
            // The encoding comes from the Content-Encoding header and falls back to "utf-8" when
            // that header is absent.
            String encoding = response.header("Content-Encoding", "utf-8");

            return new WebResourceResponse(
                    contentType,
                    encoding,
                    response.body().byteStream()
            );
        } catch (Exception e) {
            return null;
        }
    }

    private String getContentType(String acceptContent) {

        if (acceptContent.contains("Accept")) {

        }

        return "";
    }

    /**
     * Regex patterns that isFilterUrl matches against whole URLs. Each jsmethod_setFilterList call
     * replaces the whole list.
     */
    List<String> urlList = new ArrayList<>();

    public void jsmethod_setFilterList(UZModuleContext uzModuleContext) {
        // The list is cleared first, so a call with a missing or null "urllist" empties it and
        // turns filtering off.
        urlList.clear();
        JSONArray jsonArray = uzModuleContext.optJSONArray("urllist");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // An entry that cannot be read as a string is printed and skipped, and the
                    // remaining entries are still added.
                    String url = jsonArray.getString(i);
                    urlList.add(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    public static boolean checkDomain(String url, String regExp2) {
        String url2;
        try {
            // Decoding lets percent-encoded separators count during the extraction. If decoding
            // fails, for example on "%zz", the raw URL is used instead.
            url2 = URLDecoder.decode(url);
        } catch (Exception ex) {
            url2 = url;
        }

        String regRexp = "://(.*?)/";
        Pattern pattern = Pattern.compile(regRexp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url2);
        matcher.find();
        String domain = matcher.group(1);
        Pattern pattern2 = Pattern.compile(regExp2);
        Matcher matcher2 = pattern2.matcher(url);

        // The full-URL regex test appears only in this log line and does not affect the result.
        Log.e("lyh", url + "-->" + url.matches(regExp2));

        if (domain.contains(regExp2)) {
            return true;
        }

        return false;
    }

    private boolean isFilterUrl(String url) {
        Log.e("lyh-filter", "url:" + url);
        for (int i = 0; i < urlList.size(); i++) {
            if (url.matches(urlList.get(i))) {
                //如果存在就返回true, 即过滤掉这个url
                return true;
            }
        }
        return false;
    }


    /**
     * 是否 重新请求 回掉 uzModuleContext
     *
     * @param contentType
     * @return
     */
    public boolean isReload(String contentType) {
        // Decides whether a response body is sent back (true, code 0) or only its metadata (false,
        // code 1). The tests are case-sensitive substring checks. For example, "text/html;
        // charset=utf-8" gives true through "text", a null type gives true, and "video/mp4" or
        // "image/png" give false.
        if (contentType == null) {
            return true;
        } else if (contentType.contains("m3u8")) {
            return true;
        } else if (contentType.contains("application/javascript") ||
                contentType.contains("text") ||
                contentType.contains("application/json") ||
                contentType.contains("application/xml") ||
                contentType.contains("application/x-www-form-urlencoded") ||
                contentType.contains("application/octet-stream") ||
                contentType.contains("application/vnd.apple.mpegurl") ||
                contentType.contains("mpegurl") ||
                contentType.contains("application/x-mpegURL")
        ) {
            return true;
        } else {
            //其他需要拦截的
            return false;
        }
    }


    /**
     * Replays a URL with the requested HTTP method and reports the result in the same shape as
     * openView. Nothing is sent when "isback" is false or missing, or when the method string
     * matches none of the branches, so the caller can wait with no reply.
     */
    public void jsmethod_getResultByAu(final UZModuleContext uzModuleContext) {
        //String url, boolean isback, String method
        String url = uzModuleContext.optString("url");
        boolean isBack = uzModuleContext.optBoolean("isback", false);
        final String method = uzModuleContext.optString("method");
        // The method is matched with contains in this order: GET, POST, PATCH, PUT, HEAD, DELETE,
        // OPTIONS, TRACE, and the first hit wins. The match is case-sensitive, so "get" matches
        // nothing.
        if (isBack) {
            //如果isBack== true
            if (!url.contains("mp4") && !url.contains("MP4")) {
                //视频格式的需要 只获取其数据本身，不需要重定向到视频地址去重新获取。
                if (method.contains("GET")) {
                    // The request carries no headers from the caller or from openView, only OkGo's
                    // defaults.
                    GetRequest<String> getRequest = OkGo.<String>get(url).tag(this);
                    getRequest.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String headers = response.headers().toString();
                            //判断是否需要请求拦截回来
                            String contentType = response.headers().get("Content-Type");
                            // A missing Content-Length gives 0, and a value that is not numeric
                            // throws before any result is sent.
                            long contentLength = response.headers().get("Content-Length") != null ? Long.valueOf(response.headers().get("Content-Length")) : 0;

                            // For GET and POST, a URL containing "m3u8" always returns the body,
                            // even when isReload rejects the content type. The remaining methods
                            // rely on isReload alone.
                            if (isReload(contentType) || url.contains("m3u8")) {
                                //需要回传
                                String result = response.body();
                                setResultUrl(uzModuleContext, 0, url, headers, result, contentType, contentLength);
                                Log.e("resource", "--re:" + result);
                            } else {
                                //不需要重新请求
                                setResultUrl(uzModuleContext, 1, url, headers, "", contentType, contentLength); //code 1的时候
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            setResultError(uzModuleContext, url);
                        }
                    });
                } else if (method.contains("POST")) {
                    // The POST is sent with no body and no caller headers.
                    PostRequest<String> postRequest = OkGo.<String>post(url).tag(this);
                    postRequest.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String headers = response.headers().toString();

                            //判断是否需要请求拦截回来
                            String contentType = response.headers().get("Content-Type");
                            long contentLength = response.headers().get("Content-Length") != null ? Long.valueOf(response.headers().get("Content-Length")) : 0;

                            if (isReload(contentType) || url.contains("m3u8")) {
                                //需要回传
                                String result = response.body();
                                setResultUrl(uzModuleContext, 0, url, headers, result, contentType, contentLength);

                            } else {
                                //不需要重新请求
                                setResultUrl(uzModuleContext, 1, url, headers, "", contentType, contentLength); //code 1的时候
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            setResultError(uzModuleContext, url);
                        }
                    });
                } else if (method.contains("PATCH")) {
                    // PATCH, PUT, HEAD, DELETE, OPTIONS and TRACE below follow the same pattern:
                    // code 0 with the body when isReload accepts the type, code 1 without it
                    // otherwise, and setResultError on failure.
                    PatchRequest<String> patchRequest = OkGo.<String>patch(url).tag(this);
                    patchRequest.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String headers = response.headers().toString();
                            //判断是否需要请求拦截回来
                            String contentType = response.headers().get("Content-Type");
                            long contentLength = response.headers().get("Content-Length") != null ? Long.valueOf(response.headers().get("Content-Length")) : 0;

                            if (isReload(contentType)) {
                                //需要回传
                                String result = response.body();

                                setResultUrl(uzModuleContext, 0, url, headers, result, contentType, contentLength);

                            } else {
                                //不需要重新请求
                                setResultUrl(uzModuleContext, 1, url, headers, "", contentType, contentLength); //code 1的时候
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            setResultError(uzModuleContext, url);
                        }
                    });
                } else if (method.contains("PUT")) {
                    PutRequest<String> putRequest = OkGo.<String>put(url).tag(this);
                    putRequest.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String headers = response.headers().toString();
                            //判断是否需要请求拦截回来
                            String contentType = response.headers().get("Content-Type");
                            long contentLength = response.headers().get("Content-Length") != null ? Long.valueOf(response.headers().get("Content-Length")) : 0;

                            if (isReload(contentType)) {
                                //需要回传
                                String result = response.body();

                                setResultUrl(uzModuleContext, 0, url, headers, result, contentType, contentLength);

                            } else {
                                //不需要重新请求
                                setResultUrl(uzModuleContext, 1, url, headers, "", contentType, contentLength); //code 1的时候
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            setResultError(uzModuleContext, url);
                        }
                    });
                } else if (method.contains("HEAD")) {
                    // A HEAD response carries no body, so a code 0 result here has no meaningful
                    // response text.
                    HeadRequest<String> headRequest = OkGo.<String>head(url).tag(this);
                    headRequest.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String headers = response.headers().toString();

                            //判断是否需要请求拦截回来
                            String contentType = response.headers().get("Content-Type");
                            long contentLength = response.headers().get("Content-Length") != null ? Long.valueOf(response.headers().get("Content-Length")) : 0;

                            if (isReload(contentType)) {
                                //需要回传
                                String result = response.body();

                                setResultUrl(uzModuleContext, 0, url, headers, result, contentType, contentLength);

                            } else {
                                //不需要重新请求
                                setResultUrl(uzModuleContext, 1, url, headers, "", contentType, contentLength); //code 1的时候
                            }

                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            setResultError(uzModuleContext, url);
                        }
                    });
                } else if (method.contains("DELETE")) {
                    DeleteRequest<String> deleteRequest = OkGo.<String>delete(url).tag(this);
                    deleteRequest.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String headers = response.headers().toString();
                            //判断是否需要请求拦截回来
                            String contentType = response.headers().get("Content-Type");
                            long contentLength = response.headers().get("Content-Length") != null ? Long.valueOf(response.headers().get("Content-Length")) : 0;

                            if (isReload(contentType)) {
                                //需要回传
                                String result = response.body();

                                setResultUrl(uzModuleContext, 0, url, headers, result, contentType, contentLength);

                            } else {
                                //不需要重新请求
                                setResultUrl(uzModuleContext, 1, url, headers, "", contentType, contentLength); //code 1的时候
                            }

                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            setResultError(uzModuleContext, url);
                        }
                    });
                } else if (method.contains("OPTIONS")) {
                    OptionsRequest<String> optionsRequest = OkGo.<String>options(url).tag(this);
                    optionsRequest.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String headers = response.headers().toString();
                            //判断是否需要请求拦截回来
                            String contentType = response.headers().get("Content-Type");
                            long contentLength = response.headers().get("Content-Length") != null ? Long.valueOf(response.headers().get("Content-Length")) : 0;

                            if (isReload(contentType)) {
                                //需要回传
                                String result = response.body();

                                setResultUrl(uzModuleContext, 0, url, headers, result, contentType, contentLength);

                            } else {
                                //不需要重新请求
                                setResultUrl(uzModuleContext, 1, url, headers, "", contentType, contentLength); //code 1的时候
                            }

                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            setResultError(uzModuleContext, url);
                        }
                    });
                } else if (method.contains("TRACE")) {
                    TraceRequest<String> traceRequest = OkGo.<String>trace(url).tag(this);
                    traceRequest.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String headers = response.headers().toString();
                            //判断是否需要请求拦截回来
                            String contentType = response.headers().get("Content-Type");
                            long contentLength = response.headers().get("Content-Length") != null ? Long.valueOf(response.headers().get("Content-Length")) : 0;

                            if (isReload(contentType)) {
                                //需要回传
                                String result = response.body();

                                setResultUrl(uzModuleContext, 0, url, headers, result, contentType, contentLength);

                            } else {
                                //不需要重新请求
                                setResultUrl(uzModuleContext, 1, url, headers, "", contentType, contentLength); //code 1的时候
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            setResultError(uzModuleContext, url);
                        }
                    });
                }

            } else {
                // URLs containing "mp4" or "MP4" are never fetched. The caller immediately gets
                // code 1 with type "video/mpeg4" and length 0.
                setResultUrl(uzModuleContext, 1, url, "", "", "video/mpeg4", 0); //code 1
            }

        }
    }

    private void initWebChromeClient(final UZModuleContext uzModuleContext) {
        // These events go to the same openView context as the WebViewClient events, using state 3
        // for a title and state 1 for progress.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);

                // State 3 carries the new title with progress 0, so the script should not read
                // this progress value as a drop in loading.
                setResultProgress(uzModuleContext, 3, 0, title, webView.getUrl());
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // State 1 carries newProgress as the WebView reports it, from 0 to 100.
                setResultProgress(uzModuleContext, 1, newProgress, view.getTitle(), view.getUrl());
            }
        });
    }

    /**
     * state: 0-开始加载   1-加载中  2-加载完成  3-收到标题
     *
     * @param uzModuleContext
     * @param state
     * @param progress
     * @param title
     * @param url
     */
    public void setResultProgress(UZModuleContext uzModuleContext, int state, int progress, String title, String url) {
        // Builds {state, progress, title, url}. Passing a null title or url to org.json's put
        // removes that key, so the script may receive an event without a title.
        JSONObject result = new JSONObject();
        try {
            result.put("state", state);
            result.put("progress", progress);
            result.put("title", title);
            result.put("url", url);
            uzModuleContext.success(result, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void initJavaScriptInterface() {
        // Registers this object as the page's global "Android". The page can call only the methods
        // marked @JavascriptInterface.
        mWebView.addJavascriptInterface(new WebViewJavaScriptFunction() {

            @Override
            public void onJsFunctionCalled(String tag) {

            }

            @JavascriptInterface
            public void openDebugX5() {
                // Uses the current value of mWebView at the time of the call, replacing the page
                // shown in the overlay.
                mWebView.loadUrl("http://debugx5.qq.com");

            }

            @JavascriptInterface
            public void openWebkit() {

            }

            @JavascriptInterface
            public void openQRCodeScan() {

            }
        }, "Android");
    }


    /**
     * Does nothing when no overlay has been opened. It never sends a result, and openView calls it
     * with its own context before building a new overlay.
     */
    public void jsmethod_closeView(UZModuleContext uzModuleContext) {
        if (mContentView != null) {
            if (mWebView != null) {
                // The WebView is destroyed and cleared before the container is removed, so the
                // other jsmethod_ calls see null and do nothing.
                mWebView.destroy();
                mWebView = null;
            }
            removeViewFromCurWindow(mContentView);
        }

    }


    /**
     * 加载新的url页面
     */
    public void jsmethod_loadUrl(UZModuleContext uzModuleContext) {
        // Loads in the current overlay without the headers given to openView.
        String url = uzModuleContext.optString("url");

        // isShown is false after closeView, because mContentView keeps its reference after being
        // removed from the window.
        if (mContentView != null && mContentView.isShown()) {
            mWebView.loadUrl(url);
        } else {
            // The "not opened" reply reuses code 0, the same code as a successful init, so the
            // caller can only tell them apart by msg.
            setResult(uzModuleContext, 0, "页面未打开");
        }
    }

    /**
     * 执行JS脚本
     */
    public void jsmethod_loadScript(UZModuleContext uzModuleContext) {
        // Example: a script of "alert(1)" is loaded as "javascript:alert(1)". The value the script
        // returns is not reported, and without an overlay the call does nothing.
        String script = "javascript:" + uzModuleContext.optString("script");
        Log.e("lyh--scr", script);
        if (mWebView != null) {
            mWebView.loadUrl(script);
        }
    }

    /**
     * 页面后退一页
     */
    public void jsmethod_historyBack(UZModuleContext uzModuleContext) {
        // When the WebView is missing or has no history in that direction, the call does nothing
        // and sends no result; historyForward works the same way.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    /**
     * 页面前进一页
     */
    public void jsmethod_historyForward(UZModuleContext uzModuleContext) {
        if (mWebView != null && mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    /**
     * 将结果回传到au
     *
     * @param uzModuleContext
     * @param code
     */
    public void setResultToAu(UZModuleContext uzModuleContext, int code, String url, String method, String accept, String contentType) {
        // Reports one probed resource. The key for the request header is "Accept", with a capital
        // letter, and a null Accept or contentType removes that key.
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("url", url);
            result.put("method", method);
            result.put("Accept", accept);
            result.put("contentType", contentType);
            uzModuleContext.success(result, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将结果回传到au
     *
     * @param uzModuleContext
     * @param code
     */
    public void setResult(UZModuleContext uzModuleContext, int code, String msg) {
        // Sends a plain {code, msg} reply. Both init success and the not-opened reply from loadUrl
        // use code 0.
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg);
            uzModuleContext.success(result, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求失败时将错误回传到au
     *
     * @param uzModuleContext
     * @param url
     */
    public void setResultError(UZModuleContext uzModuleContext, String url) {
        // The url goes in the result object and the fixed message goes in the error object, passed
        // separately to error().
        JSONObject result = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            result.put("url", url);
            err.put("msg", "请求失败");
            uzModuleContext.error(result, err, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将结果回传到au-实时的 url请求
     *
     * @param uzModuleContext
     * @param code
     */
    public void setResultUrl(UZModuleContext uzModuleContext, int code, String url, String headers, String response, String contentType, long contentLength) {

        // Code 0 means response holds the body, and code 1 means response is an empty string.
        // contentLength is 0 when the header was missing.
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("url", url); //回来的完整url
            result.put("header", headers);  //返回的header
            result.put("response", response); //返回的数据
            result.put("contentType", contentType);
            result.put("contentLength", contentLength);
            uzModuleContext.success(result, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the same shape as setResultUrl but includes the method and leaves out the body, content
     * type and length.
     */
    public void setResultUrlAll(UZModuleContext uzModuleContext, int code, String url, String header, String method) { //实时url
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("url", url); //返回的完整url
            result.put("header", header); //返回的header
            result.put("method", method);
            uzModuleContext.success(result, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
