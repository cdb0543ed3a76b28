/*
 * Static helpers over a context's theme. A caller can wrap a context with resolveThemeStyle and
 * pass the wrapper to the colour getters, which then read from the wrapper's theme.
 */
package com.sellarex.KicauBurungKolibri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values from a context's theme. */
class ThemeUtils {

    /** The resource (such as a style) that the theme's attribute refers to, 0 when it refers to none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; an attribute the theme lacks
        // makes resolveAttribute return false.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context that wears the given theme over the context's own. */
    static Context resolveThemeStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed by the theme's disabled alpha, for controls that are off. */
    static int getSecondaryTextColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme sets no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only alpha is scaled: opaque black 0xFF000000 with disabledAlpha 0.5 gives round(127.5)
        // = 128, so 0x80000000.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /** The theme's colour for the attribute (a colour list gives its default colour), 0 when unset. */
    static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // 0 is transparent black, the value returned for an unset attribute.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
