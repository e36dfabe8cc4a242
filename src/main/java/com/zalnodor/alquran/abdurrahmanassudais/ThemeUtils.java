package com.zalnodor.alquran.abdurrahmanassudais;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource the theme attribute points at, 0 when the theme has none.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The color of titles in that theme: its primary text color.
     */
    static int getTitleTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The color for a control that is off: the accent at the theme's disabled alpha.
     */
    static int getInactiveColor(Context themedContext, int accentColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            int alpha = Math.round(Color.alpha(accentColor) * a.getFloat(0, 0.5f));
            return (accentColor & 0x00FFFFFF) | (alpha << 24);
        } finally {
            a.recycle();
        }
    }
}
