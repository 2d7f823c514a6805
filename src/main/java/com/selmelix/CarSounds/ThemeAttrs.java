/*
 * Static helpers that turn theme attributes into resource ids, colours and derived themes, each
 * with a fixed fallback when the attribute is missing.
 */
package com.selmelix.CarSounds;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The resource id that attr holds in the context's theme, or 0.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final resource id; an attribute the theme lacks
        // gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // Working on a copy leaves the context's theme unchanged, and force true lets the style
        // override attributes it already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getControlColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorControlNormal, Color.WHITE);
    }

    /**
     * The colour at the theme's disabled alpha.
     */
    public static int getDisabledControlColor(Resources.Theme theme, int color) {
        TypedValue value = new TypedValue();
        // Without disabledAlpha the alpha is halved: 255 becomes round(127.5) = 128.
        float alpha = theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getAttrColor(Context context, int attr) {
        // The fallback -1 is opaque white, 0xFFFFFFFF.
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycles the styled array even when getColor throws.
            a.recycle();
        }
    }
}
