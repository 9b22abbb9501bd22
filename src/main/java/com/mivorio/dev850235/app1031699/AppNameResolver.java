package com.mivorio.dev850235.app1031699;

import android.content.Context;

/**
 * The application's name, used where a share text has nothing better to name.
 */
final class AppNameResolver {

    private AppNameResolver() {
    }

    static int getAppNameId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    static String getAppName(Context c, int id) {
        // labelRes is 0 when the label has no string resource, so the package manager's label is
        // used instead of getString.
        if (id == 0) {
            return String.valueOf(c.getPackageManager().getApplicationLabel(c.getApplicationInfo()));
        }
        return c.getString(id);
    }
}
