package com.soft.m3u8down.m3u8downloader;

/**
 * Answer of getCacheSize, in megabytes.
 */
public interface ISizeCallback {
    void onComplete(double size);
}
