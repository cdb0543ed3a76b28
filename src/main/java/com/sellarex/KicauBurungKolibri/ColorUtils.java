/*
 * Reads the theme accent colour and formats a colour as a six-digit hex string.
 */
package com.sellarex.KicauBurungKolibri;

import android.content.Context;

/** The app's accent colour and its name. */
class ColorUtils {

    /** The theme's accent colour. */
    static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** The colour as #RRGGBB. */
    static String getAccentName(Context context, int color) {
        // Masking drops the alpha byte, so 0xFF336699 becomes "#336699".
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
