// Stand-in for the ad service behind the screen's banner: it shows no ad and leaves the layout empty.
package com.cyrevik.almeaqli;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }
}
