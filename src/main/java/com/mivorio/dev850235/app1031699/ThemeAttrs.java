package com.mivorio.dev850235.app1031699;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the resource an attribute points to, a themed context, and colours.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The resource id the theme attribute points to, 0 when unset. */
    static int getResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        // References are followed; false means the theme does not set the attribute.
        if (!c.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    static Context getThemedContext(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /** The default colour of the theme's primary text. */
    static int getTextColor(Context themed) {
        // The fallback 0 is a fully transparent colour, so an unset attribute gives invisible
        // text.
        return resolveColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The default colour of the theme's secondary text, else fallback. */
    static int getSecondaryTextColor(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour value of a colour attribute (e.g. R.attr.colorPrimary), 0 when unset. */
    static int resolveColor(Context c, int attr) {
        return resolveColor(c, attr, 0);
    }

    private static int resolveColor(Context c, int attr, int fallback) {
        TypedArray a = c.obtainStyledAttributes(new int[] {attr});
        try {
            // For a colour state list this returns its default colour.
            return a.getColor(0, fallback);
        } finally {
            // TypedArrays are pooled, so recycle runs also when getColor throws.
            a.recycle();
        }
    }
}
