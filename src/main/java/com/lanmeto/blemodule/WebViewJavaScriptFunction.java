package com.lanmeto.blemodule;

/**
 * 注入页面的 JS 接口 "Android"
 */
public interface WebViewJavaScriptFunction {

    void onJsFunctionCalled(String tag);
}
