// Stand-in for the APICloud module SDK: the base of every module, built by the engine with the page's
// UZWebView. It gives the module its Activity, resolves the engine's path schemes to real folders and
// puts views into the page's window.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity activity() {
        return webView.getActivity();
    }

    public Context context() {
        return webView.getActivity();
    }

    public Context getContext() {
        return context();
    }

    /** fs://, cache://, box:// and widget:// become real folders ending in a separator; other strings stay. */
    public String makeRealPath(String path) {
        String[][] schemes = {
                {"fs://", new File(context().getFilesDir(), "fs").getPath()},
                {"cache://", context().getCacheDir().getPath()},
                {"box://", new File(context().getFilesDir(), "box").getPath()},
                {"widget://", new File(context().getFilesDir(), "widget").getPath()}};
        for (String[] scheme : schemes) {
            if (path != null && path.startsWith(scheme[0])) {
                new File(scheme[1]).mkdirs();
                return scheme[1] + File.separator + path.substring(scheme[0].length());
            }
        }
        return path;
    }

    public void startActivity(Intent intent) {
        activity().startActivity(intent);
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        webView.addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        webView.removeView(view);
    }
}
