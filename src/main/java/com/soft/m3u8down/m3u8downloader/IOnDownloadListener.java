/*
 * Receives every download's events with its url, videoId and state number. Pending and pause
 * arrive on the thread that called start or pause, progress on worker threads, and the rest on the
 * download's own thread.
 */
package com.soft.m3u8down.m3u8downloader;

/**
 * Events of every download; state is one of the DownloadServer.STATE_* numbers.
 */
public interface IOnDownloadListener {
    void onDownloadPrepare(String url, String videoId, int state);

    void onDownloadSuccess(String url, String videoId, int state, String totalSize);

    void onDownloadProgress(String url, String videoId, int state, String progress);

    void onDownloadPending(String url, String videoId, int state);

    void onDownloadPause(String url, String videoId, int state);

    void onDownloadError(String url, String videoId, int state, String errorMsg);
}
