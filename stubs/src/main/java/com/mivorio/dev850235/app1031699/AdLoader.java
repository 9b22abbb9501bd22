// Stand-in for the ad service: loads nothing and leaves the ad container empty.
package com.mivorio.dev850235.app1031699;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    /** Does nothing; container may be null. */
    static void loadContentAd(Activity a, LinearLayout container) {
    }

    /** Does nothing. */
    static void reset() {
    }
}
