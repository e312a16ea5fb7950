// Replaces OkGo (served by no registry reachable here): a small HTTP client that hands on to okhttp3.
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE
}
