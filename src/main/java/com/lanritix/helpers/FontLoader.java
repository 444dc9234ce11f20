/*
 * Builds a Typeface from a font file in the app's assets, name being its path there.
 */
package com.lanritix.helpers;

import android.content.Context;
import android.graphics.Typeface;

// Loads a font from the app's assets
public class FontLoader {
    public static Typeface load(Context context, String name) {
        return Typeface.createFromAsset(context.getAssets(), name);
    }
}
