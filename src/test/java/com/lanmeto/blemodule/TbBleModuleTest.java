/*
 * Exercises the TbBleModule web-view module under Robolectric by sending ModuleHost command lines
 * and inspecting the resulting WebView through its ShadowWebView, with a Loopback server serving
 * an HTML page and a PNG. Most tests begin with openView(), which opens the view with an X-Test
 * header and a rect. It checks that the answer carries the page body and type, then returns the
 * WebView held by the module's mWebView. Page and request events are raised by calling the
 * shadow's WebViewClient and WebChromeClient directly, and the module's answers are then collected
 * with wait or await.
 */
package com.lanmeto.blemodule;

import static host.Loopback.await;
import static host.Loopback.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.Loopback;
import host.ModuleHost;
import host.ModuleHost.Answer;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TbBleModuleTest {
    private static final String PAGE = "<html><head><title>T</title></head><body>hi</body></html>";
    private ModuleHost host;
    private Loopback web;

    @Before
    public void start() throws Exception {
        host = new ModuleHost();
        host.quietMillis = 300;
        host.start();
        web = new Loopback();
        web.put("/page.html", "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
        web.put("/pic.png", "image/png", new byte[]{1, 2, 3});
    }

    @After
    public void stop() {
        web.close();
    }

    /**
     * Takes the first child of the activity's content view as the window the module adds its web
     * view to; its child count tells whether the view is showing.
     */
    private ViewGroup pageWindow() {
        return (ViewGroup) ((ViewGroup) host.page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView openView() throws Exception {
        String line = "TbBleModule openView {\"url\":\"" + web.url("/page.html") + "\",\"headers\":{\"X-Test\":\"t1\"},\"rect\":{\"w\":100,\"h\":80}}";
        JSONObject response = last(host, line);
        assertEquals(0, response.getInt("code"));
        assertEquals(PAGE, response.getString("response"));
        assertEquals("text/html", response.getString("contentType"));
        return (WebView) ((TbBleModule) host.modules.get("TbBleModule")).mWebView.getView();
    }

    /**
     * Builds a minimal subresource GET request whose Accept header gives intercepted answers a key
     * that the test can match on.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of("Accept", "text/html");
            }
        };
    }

    @Test
    public void initAnswersSuccess() throws Exception {
        host.call("TbBleModule init {}");
        Answer done = await(host, a -> a.method.equals("init"));
        assertEquals(0, done.ret.getInt("code"));
        assertEquals("初始化成功！", done.ret.getString("msg"));
    }

    @Test
    public void openShowsTheUrlInX5WebViewActivity() throws Exception {
        host.call("TbBleModule open {\"url\":\"" + web.url("/page.html") + "\",\"scaleEnabled\":true}");
        // host.loaded records each launched activity as its name and url, so this checks that open
        // hands the url to X5WebViewActivity.
        assertTrue(host.loaded.contains("X5WebViewActivity " + web.url("/page.html")));
    }

    @Test
    public void openViewLoadsTheUrlAndAnswersItsEvents() throws Exception {
        WebView view = openView();
        ShadowWebView shadow = shadowOf(view);
        assertEquals(1, pageWindow().getChildCount());
        assertEquals(web.url("/page.html"), shadow.getLastLoadedUrl());
        assertEquals("t1", shadow.getLastAdditionalHttpHeaders().get("X-Test"));
        // The shadow WebView fetches nothing, so the one logged request with header t1 is the
        // module's own fetch of the page for its answer.
        assertEquals(1, web.count("GET /page.html t1"));

        shadow.getWebViewClient().onPageStarted(view, web.url("/page.html"), null);
        shadow.getWebChromeClient().onProgressChanged(view, 50);
        shadow.getWebChromeClient().onReceivedTitle(view, "T");
        shadow.getWebViewClient().onPageFinished(view, web.url("/page.html"));
        StringBuilder states = new StringBuilder();
        for (Answer answer : host.call("wait 100")) {
            states.append(answer.ret.getInt("state")).append(answer.ret.getInt("progress")).append(' ');
        }
        // Each answer adds its state and progress as digits: 00 is start at 0, 150 is state 1 at
        // 50, 30 is state 3 with the title, and 2100 is finish at 100.
        assertEquals("00 150 30 2100 ", states.toString());

        // A null result leaves loading to the WebView. The module is still expected to report the
        // request with its url, method, headers and the served image/png type.
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(view, request(web.url("/pic.png"))));
        Answer intercepted = await(host, a -> a.ret.has("Accept"));
        assertEquals(web.url("/pic.png"), intercepted.ret.getString("url"));
        assertEquals("GET", intercepted.ret.getString("method"));
        assertEquals("image/png", intercepted.ret.getString("contentType"));
    }

    @Test
    public void loadUrlScriptHistoryAndClose() throws Exception {
        // Before any view is opened, loadUrl is expected to answer 页面未打开 (page not opened).
        assertEquals("页面未打开", last(host, "TbBleModule loadUrl {\"url\":\"" + web.url("/pic.png") + "\"}").getString("msg"));
        WebView view = openView();
        ShadowWebView shadow = shadowOf(view);
        host.call("TbBleModule loadUrl {\"url\":\"" + web.url("/pic.png") + "\"}");
        assertEquals(web.url("/pic.png"), shadow.getLastLoadedUrl());
        host.call("TbBleModule loadScript {\"script\":\"alert(1)\"}");
        // loadScript is expected to run the script by loading it as a javascript: url.
        assertEquals("javascript:alert(1)", shadow.getLastLoadedUrl());
        shadow.setCanGoBack(true);
        host.call("TbBleModule historyBack {}");
        assertEquals(1, shadow.getGoBackInvocations());
        host.call("TbBleModule historyForward {}");
        // Only back history was made available, so historyForward is expected not to call
        // goForward.
        assertEquals(0, shadow.getGoForwardInvocations());

        host.call("TbBleModule closeView {}");
        // closeView must remove the web view from the window, after which loadUrl again reports
        // that no page is open.
        assertEquals(0, pageWindow().getChildCount());
        assertEquals("页面未打开", last(host, "TbBleModule loadUrl {\"url\":\"" + web.url("/page.html") + "\"}").getString("msg"));
    }

    @Test
    public void setFilterListKeepsMatchingUrlsFromLoading() throws Exception {
        WebView view = openView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        host.call("TbBleModule setFilterList {\"urllist\":[\".*/pic\\\\.png\"]}");
        // Both urls return true, but only the unmatched one is loaded, with the same X-Test
        // header, so the module itself loads every url it does not filter out.
        assertTrue(client.shouldOverrideUrlLoading(view, web.url("/pic.png")));
        assertEquals(web.url("/page.html"), shadowOf(view).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, web.url("/other.html")));
        assertEquals(web.url("/other.html"), shadowOf(view).getLastLoadedUrl());
        assertEquals("t1", shadowOf(view).getLastAdditionalHttpHeaders().get("X-Test"));
    }

    @Test
    public void getResultByAuAnswersEachMethod() throws Exception {
        for (String method : new String[]{"GET", "POST", "PUT", "PATCH", "HEAD", "DELETE", "OPTIONS", "TRACE"}) {
            JSONObject answer = last(host, "TbBleModule getResultByAu {\"url\":\"" + web.url("/page.html") + "\",\"isback\":true,\"method\":\"" + method + "\"}");
            assertEquals(method, 0, answer.getInt("code"));
            // Loopback sends no body for HEAD, so that method alone expects an empty response.
            assertEquals(method.equals("HEAD") ? "" : PAGE, answer.getString("response"));
            // The count includes the method, so each loop pass checks that exactly one request of
            // that method reached the page.
            assertEquals(method, 1, web.count(method + " /page.html"));
        }
        JSONObject picture = last(host, "TbBleModule getResultByAu {\"url\":\"" + web.url("/pic.png") + "\",\"isback\":true,\"method\":\"GET\"}");
        assertEquals(1, picture.getInt("code"));
        assertEquals("image/png", picture.getString("contentType"));
        JSONObject video = last(host, "TbBleModule getResultByAu {\"url\":\"" + web.url("/clip.mp4") + "\",\"isback\":true,\"method\":\"GET\"}");
        // Loopback answers /clip.mp4 with 404 and no Content-Type, so the expected video/mpeg4
        // cannot come from the response itself.
        assertEquals(1, video.getInt("code"));
        assertEquals("video/mpeg4", video.getString("contentType"));
        // A POST to a missing path is expected to give 请求失败 (request failed).
        assertEquals("请求失败", last(host, "TbBleModule getResultByAu {\"url\":\"" + web.url("/none.m3u8") + "\",\"isback\":true,\"method\":\"POST\"}").getString("msg"));
    }

    @Test
    public void staticHelpers() {
        // A subdomain host counts as inside the domain, and the percent-escape in the path must
        // not disturb the check.
        assertTrue(TbBleModule.checkDomain("https://video.example.com/a%20b", "example.com"));
        assertFalse(TbBleModule.checkDomain("https://video.example.com/", "other.com"));
        Date start = new Date(1000);
        Date end = new Date(3000);
        // The start time itself counts as effective and a time past the end does not; the end
        // instant itself is not checked.
        assertTrue(TbBleModule.isEffectiveDate(new Date(1000), start, end));
        assertTrue(TbBleModule.isEffectiveDate(new Date(2000), start, end));
        assertFalse(TbBleModule.isEffectiveDate(new Date(3001), start, end));
    }
}
