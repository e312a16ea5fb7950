/*
 * Drives the M3u8DownloadServer module through ModuleHost command lines, against a Loopback HTTP
 * server that serves a two-variant master playlist, one AES-128 media playlist, its key and three
 * segments. Before each test, the module's local server starts on a port that was free a moment
 * earlier and the event listener is registered. After each test, both servers stop. Download
 * events arrive as addEventListener answers whose ret names an evenType, which event() polls for
 * through Loopback.await for up to ten seconds. The tests cover a full download with local serving
 * and playlist rewriting, pause and resume, and the messages given for bad input.
 */
package com.dorrobex.m3u8down.zhaofei;

import static host.Loopback.await;
import static host.Loopback.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Loopback;
import host.ModuleHost;
import host.ModuleHost.Answer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M3u8DownloadServerTest {
    /**
     * Only low/v.m3u8 is served. The six-request count in downloadsAndServesTheVideo therefore
     * means the high variant is never fetched, since that fetch would be logged as a 404.
     */
    private static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nlow/v.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000\nhigh/v.m3u8\n";
    /**
     * The key URI is parent-relative, two segments are relative and the last is root-relative, so
     * each form of URL resolution gets exercised; the test expects them rewritten to key0.key,
     * 1.ts, 2.ts and 3.ts.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"../k.bin\"\n#EXTINF:1,\ns0.ts\n#EXTINF:1,\ns1.ts\n#EXTINF:1,\n/low/s2.ts\n#EXT-X-ENDLIST\n";
    private ModuleHost host;
    private Loopback web;
    private int port;

    @Before
    public void start() throws Exception {
        host = new ModuleHost();
        host.start();
        web = new Loopback();
        web.put("/master.m3u8", "application/vnd.apple.mpegurl", MASTER.getBytes(StandardCharsets.UTF_8));
        web.put("/low/v.m3u8", "application/vnd.apple.mpegurl", MEDIA.getBytes(StandardCharsets.UTF_8));
        web.put("/k.bin", "application/octet-stream", segment(16, 9));
        for (int i = 0; i < 3; i++) {
            // Sizes 5000, 5001 and 5002 with seeds 0 to 2 make each segment body distinct, so a
            // byte comparison catches a swapped segment.
            web.put("/low/s" + i + ".ts", "video/mp2t", segment(5000 + i, i));
        }
        // The socket only borrows a free port from the system and closes before startServer, so
        // the module can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertTrue(last(host, "M3u8DownloadServer startServer {\"port\":" + port + "}").getBoolean("status"));
        host.call("M3u8DownloadServer addEventListener {}");
    }

    @After
    public void stop() throws Exception {
        host.call("M3u8DownloadServer stopServer {}");
        web.close();
    }

    private static byte[] segment(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The cast keeps the low eight bits; for seed 2 the bytes run 2, 33, 64, 95 and so on.
            bytes[i] = (byte) (i * 31 + seed);
        }
        return bytes;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private Answer event(String evenType) throws Exception {
        return await(host, a -> a.method.equals("addEventListener") && a.ret.optString("evenType").equals(evenType));
    }

    @Test
    public void downloadsAndServesTheVideo() throws Exception {
        String url = web.url("/master.m3u8");
        String videoId = last(host, "M3u8DownloadServer start {\"url\":\"" + url + "\",\"headers\":{\"X-Test\":\"t1\"},\"threadCount\":2}").getString("videoId");
        JSONObject success = event("onDownloadSuccess").ret.getJSONObject("data");
        assertEquals(videoId, success.getString("videoId"));
        await(host, a -> a.ret.toString().contains("\"progress\":\"100.00\""));
        // Every request string starts with the empty string, so this counts all requests: master,
        // media playlist, key and three segments make six.
        assertEquals(6, web.count(""));
        // Loopback ends each logged request with its X-Test value, so this checks that the start
        // headers went with all six fetches.
        assertEquals(6, web.requests.stream().filter(r -> r.endsWith(" t1")).count());

        JSONObject finished = last(host, "M3u8DownloadServer isDownloadFinish {\"url\":\"" + url + "\"}").getJSONObject("data");
        String localUrl = finished.getString("localUrl");
        assertEquals("http://127.0.0.1:" + port + "/" + videoId + "/index.m3u8", localUrl);
        String local = new String(fetch(localUrl), StandardCharsets.UTF_8);
        assertEquals(MEDIA.replace("../k.bin", "key0.key").replace("s0.ts", "1.ts").replace("s1.ts", "2.ts").replace("/low/s2.ts", "3.ts"), local);
        assertArrayEquals(segment(16, 9), fetch(localUrl.replace("index.m3u8", "key0.key")));
        assertArrayEquals(segment(5002, 2), fetch(localUrl.replace("index.m3u8", "3.ts")));

        // The key and segments alone are 16 + 5000 + 5001 + 5002 = 15019 bytes, which is about
        // 0.0143 if the size is counted in units of 1048576 bytes.
        assertTrue(last(host, "M3u8DownloadServer getCacheSize {\"url\":\"" + url + "\"}").getDouble("cacheSize") > 0.014);
        assertTrue(last(host, "M3u8DownloadServer clearCache {}").getBoolean("status"));
        assertEquals(0, last(host, "M3u8DownloadServer getCacheSize {}").getDouble("cacheSize"), 0);
        // Once the cache is cleared, the same url is expected to read as unfinished again.
        assertEquals("download not finished", last(host, "M3u8DownloadServer isDownloadFinish {\"url\":\"" + url + "\"}").getString("msg"));
    }

    @Test
    public void pauseStopsAndStartResumes() throws Exception {
        // With one thread and the last segment held for 1.5 s, progress stalls at 75.00. That is
        // three of four downloads, which fits the key being counted along with the three segments.
        web.delays.put("/low/s2.ts", 1500L);
        String start = "M3u8DownloadServer start {\"url\":\"" + web.url("/low/v.m3u8") + "\",\"threadCount\":1}";
        host.call(start);
        await(host, a -> a.ret.toString().contains("\"progress\":\"75.00\""));
        assertTrue(last(host, "M3u8DownloadServer pause {\"url\":\"" + web.url("/low/v.m3u8") + "\"}").getBoolean("status"));
        event("onDownloadPause");
        // Waiting 1600 ms outlasts the 1500 ms delay, so the held request has been answered; the
        // absence of a success event shows the pause kept that answer from finishing the download.
        host.call("wait 1600");
        assertTrue(host.answers.stream().noneMatch(a -> a.ret.toString().contains("onDownloadSuccess")));
        web.delays.clear();
        host.call(start);
        event("onDownloadSuccess");
        // One fetch of s0 shows that resuming keeps finished segments. Two fetches of s2 are the
        // paused request and its retry.
        assertEquals(1, web.count("GET /low/s0.ts"));
        assertEquals(2, web.count("GET /low/s2.ts"));
    }

    @Test
    public void reportsWhatFails() throws Exception {
        host.call("M3u8DownloadServer start {\"url\":\"" + web.url("/none.m3u8") + "\"}");
        assertTrue(event("onDownloadError").ret.getJSONObject("data").getString("errorMsg").startsWith("HTTP 404"));
        host.answers.clear();
        host.call("M3u8DownloadServer start {\"url\":\"" + web.url("/k.bin") + "\"}");
        assertTrue(event("onDownloadError").ret.getJSONObject("data").getString("errorMsg").startsWith("not an m3u8 playlist"));

        try (ServerSocket taken = new ServerSocket(0)) {
            // The port is still held by the open socket here, so the module's server cannot bind
            // it.
            assertTrue(last(host, "M3u8DownloadServer startServer {\"port\":" + taken.getLocalPort() + "}").getString("msg").contains("can't start"));
        }
        // Nothing on port 1 was ever started, so no download of that url exists to pause.
        assertEquals("no download of this url is running", last(host, "M3u8DownloadServer pause {\"url\":\"http://127.0.0.1:1/a.m3u8\"}").getString("msg"));
        for (String method : new String[]{"start", "pause", "isDownloadFinish"}) {
            assertEquals("url is null", last(host, "M3u8DownloadServer " + method + " {}").getString("msg"));
        }
    }
}
