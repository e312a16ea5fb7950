package com.soft.m3u8down.m3u8downloader;

/**
 * Answer of a call about one download, with the videoId of its url.
 */
public interface IOnCallback {
    void onComplete(boolean isSuccess, String videoId, String msg);
}
