/*
 * Shows one full-screen X5 WebView with JavaScript on and loads the intent's "url" extra. The
 * boolean "scaleEnabled" extra, false when absent, switches zoom support and the built-in zoom
 * controls on or off together.
 */
package com.lanmeto.blemodule;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * 全屏 X5 WebView 页面：加载 url，scaleEnabled 决定能否缩放
 */
public class X5WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean scaleEnabled = getIntent().getBooleanExtra("scaleEnabled", false);
        WebView webView = new WebView(this);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setSupportZoom(scaleEnabled);
        webSetting.setBuiltInZoomControls(scaleEnabled);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
