package com.veltevio.spirit.compat;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Colour lookup that works on every API level.
 */
public class ColorCompat {

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
