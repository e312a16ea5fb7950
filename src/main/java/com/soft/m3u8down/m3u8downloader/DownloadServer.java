/*
 * Mirrors m3u8 playlists onto disk and serves them from a loopback HTTP server. start hashes the
 * url into a videoId folder under webPath and runs a DownloadTask thread. That thread fetches the
 * playlist, following a master playlist to its first variant, and rewrites each key and media link
 * to a local numbered name. It then fetches those files with a worker pool and writes index.m3u8
 * last, so the presence of that file is what isDownloadFinish treats as done. The tasks map, keyed
 * by url, lets pause cancel a running task and lets a later start resume it, skipping files
 * already on disk.
 */
package com.soft.m3u8down.m3u8downloader;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads m3u8 videos into the web path, one folder per url named by its videoId, and serves that
 * folder from a local HTTP server.
 */
public class DownloadServer {
    /**
     * State numbers handed to listeners: pending comes from start, prepare as the task thread
     * begins, downloading with each progress step, then success or error, and pause comes from
     * pause().
     */
    public static final int STATE_PENDING = 0;
    public static final int STATE_PREPARE = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_SUCCESS = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_PAUSE = 5;

    /**
     * Written only after every listed file has been fetched and no pause was seen, which is why
     * isDownloadFinish checks for it alone.
     */
    private static final String LOCAL_PLAYLIST = "index.m3u8";
    /**
     * Matches the quoted URI attribute of an #EXT-X-KEY line; group 1 is the text between the
     * quotes, used both to download the key and to splice in its local name.
     */
    private static final Pattern KEY_URI = Pattern.compile("URI=\"([^\"]*)\"");
    private static final DownloadServer INSTANCE = new DownloadServer();

    /**
     * Copy-on-write so the task thread and worker threads can iterate the delegates while another
     * thread adds one.
     */
    private final List<IOnDownloadListener> delegates = new CopyOnWriteArrayList<>();
    /**
     * Keyed by source url, not videoId; a finished, failed or paused task stays here until a later
     * start replaces it.
     */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private File webPath;
    private NanoHTTPD server;
    /**
     * Port used in the addresses isDownloadFinish builds; it stays 8686 until startServer succeeds
     * on another port, whether or not a server is running.
     */
    private int port = 8686;

    public static DownloadServer getInstance() {
        return INSTANCE;
    }

    /**
     * context is not used, and the result of mkdirs is not checked.
     */
    public void setWebPath(Context context, String path) {
        webPath = new File(path);
        webPath.mkdirs();
    }

    /**
     * Stops any running server first, so a restart frees the old port; if the new one fails to
     * start, no server runs and port keeps its old value.
     */
    public synchronized void startServer(int port, BaseControlServer callback) {
        stopServer();
        NanoHTTPD fileServer = new FileServer(port);
        try {
            // SOCKET_READ_TIMEOUT bounds how long a connection may stay idle, and true makes
            // NanoHTTPD's listener thread a daemon so it does not keep the process alive.
            fileServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            callback.onComplete(false, "server can't start on port " + port + ": " + e.getMessage());
            return;
        }
        server = fileServer;
        this.port = port;
        callback.onComplete(true, "http://127.0.0.1:" + port);
    }

    /**
     * Synchronized with startServer so a start and a stop cannot interleave; with no server it
     * does nothing.
     */
    public synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public void addDelegate(IOnDownloadListener listener) {
        delegates.add(listener);
    }

    /**
     * Answers the videoId at once, then downloads in the background; a paused download goes on
     * from the segments it already has.
     */
    public void start(String url, Map<String, String> headers, int threadCount, int connTimeout, IOnCallback callback) {
        // The callback gets success and the videoId before any check, so starting a url that is
        // already downloading is also answered with success.
        String videoId = videoId(url);
        callback.onComplete(true, videoId, url);
        DownloadTask running = tasks.get(url);
        // A running task of the same url is left alone. Right after pause, finished stays false
        // until that task's thread has ended, so a start in that window does nothing.
        if (running != null && !running.finished) {
            return;
        }
        // A new task reuses the same videoId folder, so files saved by an earlier paused or failed
        // run are skipped by fetchAll.
        DownloadTask task = new DownloadTask(url, videoId, headers, threadCount, connTimeout);
        tasks.put(url, task);
        for (IOnDownloadListener delegate : delegates) {
            delegate.onDownloadPending(url, videoId, STATE_PENDING);
        }
        // One plain thread per download; prepare, error and success reach listeners on it,
        // progress from the worker threads.
        new Thread(task, "m3u8-" + videoId).start();
    }

    /**
     * Only a task that has not finished can be paused; pause listeners are told at once, before
     * the task thread has actually stopped.
     */
    public void pause(String url, IOnCallback callback) {
        String videoId = videoId(url);
        DownloadTask task = tasks.get(url);
        if (task == null || task.finished) {
            callback.onComplete(false, videoId, "no download of this url is running");
            return;
        }
        // The in-flight requests fail once cancelled, and run stays silent about that failure
        // because paused was set first.
        task.pause();
        for (IOnDownloadListener delegate : delegates) {
            delegate.onDownloadPause(url, videoId, STATE_PAUSE);
        }
        callback.onComplete(true, videoId, "paused");
    }

    /** On success, msg is the local server's address of the local playlist. */
    public void isDownloadFinish(String url, IOnCallback callback) {
        String videoId = videoId(url);
        // Checks only for index.m3u8 in the videoId folder, not whether the server is running, and
        // answers the address under the current port.
        if (new File(new File(webPath, videoId), LOCAL_PLAYLIST).isFile()) {
            callback.onComplete(true, videoId, "http://127.0.0.1:" + port + "/" + videoId + "/" + LOCAL_PLAYLIST);
        } else {
            callback.onComplete(false, videoId, "download not finished");
        }
    }

    /** The size in megabytes of the url's folder, or of the whole web path when url is empty. */
    public void getCacheSize(String url, ISizeCallback callback) {
        // Bytes divided twice by 1024, so 3,145,728 bytes reports 3.0.
        callback.onComplete(sizeOf(cacheFolder(url)) / 1024.0 / 1024.0);
    }

    public void clearCache(String url, BaseControlServer callback) {
        File folder = cacheFolder(url);
        // With an empty url the web path's children are deleted but the folder itself stays;
        // otherwise the one videoId folder goes. A missing folder counts as cleared in both cases.
        File[] files = url.isEmpty() ? folder.listFiles() : new File[]{folder};
        boolean deleted = true;
        for (File file : files == null ? new File[0] : files) {
            deleted &= delete(file);
        }
        callback.onComplete(deleted, deleted ? "cleared" : "could not delete all of " + folder);
    }

    private File cacheFolder(String url) {
        // An empty url means the whole web path; a null url throws in isEmpty.
        return url.isEmpty() ? webPath : new File(webPath, videoId(url));
    }

    /**
     * Recurses through folders; listFiles gives null for a plain or missing path, whose length is
     * used instead, 0 when it does not exist.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * Children go first, with their results ignored, since a folder can only be deleted once
     * empty; a path that is already gone counts as deleted.
     */
    private static boolean delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        return file.delete() || !file.exists();
    }

    /**
     * Lowercase hex MD5 of the url's UTF-8 bytes; %032x pads to 32 digits so leading zero bytes
     * are kept, and the same url always maps to the same folder.
     */
    static String videoId(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves the files under the web path. */
    private class FileServer extends NanoHTTPD {
        FileServer(int port) {
            // Accepts connections only on the loopback address.
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // The request path is joined onto webPath, so /abc/index.m3u8 maps to
            // webPath/abc/index.m3u8.
            File file = new File(webPath, session.getUri());
            try {
                // The canonical prefix check, with the separator appended, serves only files
                // inside webPath; a path using .. that resolves elsewhere, or to a sibling folder
                // whose name starts with webPath's name, falls through to 404.
                if (file.isFile() && file.getCanonicalPath().startsWith(webPath.getCanonicalPath() + File.separator)) {
                    return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                            new FileInputStream(file), file.length());
                }
            } catch (IOException ignored) {
                // answered as not found
            }
            // Folders, missing files, paths outside webPath and I/O errors all end here.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
    }

    /** One download: the playlist, then every file it names with threadCount workers. */
    private class DownloadTask implements Runnable {
        final String url;
        final String videoId;
        final Map<String, String> headers;
        final int threadCount;
        final OkHttpClient client;
        final File folder;
        /**
         * Volatile because pause() and start() read and write these from other threads while the
         * task and its workers run.
         */
        volatile boolean paused;
        volatile boolean finished;

        DownloadTask(String url, String videoId, Map<String, String> headers, int threadCount, int connTimeout) {
            this.url = url;
            this.videoId = videoId;
            this.headers = headers;
            // newFixedThreadPool rejects a count below 1, so at least one worker is used.
            this.threadCount = Math.max(1, threadCount);
            // connTimeout is in seconds for both connect and read; OkHttp treats 0 as no timeout.
            this.client = new OkHttpClient.Builder()
                    .connectTimeout(connTimeout, TimeUnit.SECONDS)
                    .readTimeout(connTimeout, TimeUnit.SECONDS)
                    .build();
            this.folder = new File(webPath, videoId);
        }

        /**
         * The flag is set before cancelling so failures caused by the cancel are taken as a pause
         * in run, and workers that have not begun a file return without fetching.
         */
        void pause() {
            paused = true;
            client.dispatcher().cancelAll();
        }

        @Override
        public void run() {
            try {
                for (IOnDownloadListener delegate : delegates) {
                    delegate.onDownloadPrepare(url, videoId, STATE_PREPARE);
                }
                download();
            } catch (IOException | RuntimeException e) {
                // Some exceptions carry no message, so their toString is reported instead.
                String errorMsg = e.getMessage() == null ? e.toString() : e.getMessage();
                for (IOnDownloadListener delegate : delegates) {
                    if (!paused) {
                        delegate.onDownloadError(url, videoId, STATE_ERROR, errorMsg);
                    }
                }
            } finally {
                // Set on success, error and pause alike, so start can replace this task
                // afterwards.
                finished = true;
            }
        }

        private void download() throws IOException {
            // HttpUrl.get throws IllegalArgumentException for a malformed url, which run reports
            // as an error like an I/O failure.
            HttpUrl playlistUrl = HttpUrl.get(url);
            String playlist = playlist(playlistUrl);
            // A master playlist is recognised by #EXT-X-STREAM-INF and replaced by its first
            // variant; only one level is followed.
            if (playlist.contains("#EXT-X-STREAM-INF")) {
                playlistUrl = resolve(playlistUrl, firstUri(playlist));
                playlist = playlist(playlistUrl);
            }
            folder.mkdirs();
            List<String[]> files = new ArrayList<>();
            StringBuilder local = new StringBuilder();
            // Every line is copied into the local playlist, with key URIs and media lines renamed
            // by position in files. For example, a key followed by two segments becomes key0.key,
            // 1.ts and 2.ts.
            for (String line : playlist.split("\r?\n")) {
                Matcher key = KEY_URI.matcher(line);
                if (line.startsWith("#EXT-X-KEY") && key.find()) {
                    String name = "key" + files.size() + ".key";
                    files.add(new String[]{resolve(playlistUrl, key.group(1)).toString(), name});
                    // Only the quoted URI text is swapped, so the line's other attributes stay;
                    // the relative name resolves beside index.m3u8 when served.
                    line = line.substring(0, key.start(1)) + name + line.substring(key.end(1));
                } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    String name = files.size() + ".ts";
                    files.add(new String[]{resolve(playlistUrl, line.trim()).toString(), name});
                    line = name;
                }
                local.append(line).append('\n');
            }
            fetchAll(files);
            // A pause keeps the files fetched so far but writes no local playlist, so the download
            // does not count as finished.
            if (paused) {
                return;
            }
            File localPlaylist = new File(folder, LOCAL_PLAYLIST);
            try (FileOutputStream out = new FileOutputStream(localPlaylist)) {
                out.write(local.toString().getBytes(StandardCharsets.UTF_8));
            }
            for (IOnDownloadListener delegate : delegates) {
                // totalSize is the folder's byte count as a decimal string.
                delegate.onDownloadSuccess(url, videoId, STATE_SUCCESS, String.valueOf(sizeOf(folder)));
            }
        }

        private void fetchAll(List<String[]> files) throws IOException {
            // A fresh pool per task; each job fetches one file unless it is already on disk, then
            // reports progress.
            ExecutorService workers = Executors.newFixedThreadPool(threadCount);
            AtomicInteger done = new AtomicInteger();
            List<Future<?>> jobs = new ArrayList<>();
            for (String[] file : files) {
                jobs.add(workers.submit(() -> {
                    File target = new File(folder, file[1]);
                    if (paused) {
                        return null;
                    }
                    // A complete file only ever exists under its final name because fetchFile
                    // renames its .part file last, so an existing target is safe to skip.
                    if (!target.isFile()) {
                        fetchFile(file[0], target);
                    }
                    // Percent of files done with two decimals in US format, so the separator is a
                    // dot; 3 of 8 files gives "37.50". Jobs skipped by a pause are not counted.
                    String progress = String.format(Locale.US, "%.2f", done.incrementAndGet() * 100.0 / files.size());
                    for (IOnDownloadListener delegate : delegates) {
                        delegate.onDownloadProgress(url, videoId, STATE_DOWNLOADING, progress);
                    }
                    return null;
                }));
            }
            // shutdown lets already submitted jobs run but accepts no more.
            workers.shutdown();
            try {
                // Waits in submission order; the first failing job ends the wait, shutdownNow
                // interrupts the rest, and its IOException is rethrown as is while other causes
                // are wrapped.
                for (Future<?> job : jobs) {
                    job.get();
                }
            } catch (ExecutionException e) {
                workers.shutdownNow();
                throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } catch (InterruptedException e) {
                workers.shutdownNow();
                throw new IOException(e);
            }
        }

        /**
         * Every configured header is set on each request; a non-2xx response is closed here and
         * becomes an IOException naming the status and address.
         */
        private Response get(String address) throws IOException {
            Request.Builder request = new Request.Builder().url(address);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            Response response = client.newCall(request.build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + address);
            }
            return response;
        }

        private String playlist(HttpUrl address) throws IOException {
            String text;
            try (Response response = get(address.toString())) {
                text = response.body().string();
            }
            // A body that does not start with #EXTM3U after leading whitespace is refused, so a
            // page that is not a playlist is never parsed for links.
            if (!text.trim().startsWith("#EXTM3U")) {
                throw new IOException("not an m3u8 playlist: " + address);
            }
            return text;
        }

        private void fetchFile(String address, File target) throws IOException {
            // Writes to a .part file and renames only once the body is fully copied, so an
            // interrupted fetch never leaves a file under the final name for a resumed run to
            // skip.
            File part = new File(folder, target.getName() + ".part");
            try (Response response = get(address); InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("could not write " + target);
            }
        }
    }

    /**
     * The first non-blank, non-# line; in a master playlist that is the first variant listed,
     * whatever its bandwidth.
     */
    private static String firstUri(String playlist) throws IOException {
        for (String line : playlist.split("\r?\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                return line.trim();
            }
        }
        throw new IOException("master playlist names no variant");
    }

    /**
     * OkHttp's resolve gives null for a link it cannot turn into an http or https url; that
     * becomes an IOException so run reports it.
     */
    private static HttpUrl resolve(HttpUrl base, String link) throws IOException {
        HttpUrl resolved = base.resolve(link);
        if (resolved == null) {
            throw new IOException("bad link in playlist: " + link);
        }
        return resolved;
    }
}
