// Stand-in for the APICloud engine's page view (the engine itself is not rebuilt): the page a module is
// built with. It is the Activity's page window; modules insert their views into it.
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.widget.RelativeLayout;

public class UZWebView extends RelativeLayout {
    private final Activity activity;

    public UZWebView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
