package com.soft.m3u8down.m3u8downloader;

/**
 * Answer of a server control call: whether it succeeded, and why not.
 */
public interface BaseControlServer {
    void onComplete(boolean isSuccess, String msg);
}
