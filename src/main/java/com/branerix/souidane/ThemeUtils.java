package com.branerix.souidane;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour an attribute of the context's theme resolves to, or -1 when it has none.
     */
    public static int getAttrColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return -1;
    }

    /**
     * The style resource an attribute of the context's theme points to, or 0.
     */
    public static int getThemeResId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
            return value.data;
        return 0;
    }

    public static Context getThemeContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getAccentColor(final Context context) {
        return getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The colour at the theme's disabled alpha.
     */
    public static int getDimColor(final Context context, final int color) {
        final TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true))
            alpha = value.getFloat();
        return (Math.round(alpha * (color >>> 24)) << 24) | (color & 0x00FFFFFF);
    }
}
