/*
 * Builds a rectangular background drawable from hex colour strings. The setters only store state.
 * setEndColor is the final call: it parses its argument and creates a new GradientDrawable each
 * time, so one builder can make several drawables. With gradient off, the end colour is parsed but
 * not drawn.
 */
package com.veltevio.spirit.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.veltevio.spirit.util.ScreenUtils;

/**
 * Builds a left-to-right gradient background: setRounded/setGradient/setStartColor first, then
 * setEndColor gives the drawable. Without gradient the start colour fills it.
 */
public class GradientDrawableBuilder {

    private final Context context;
    private boolean rounded;
    private boolean gradient;
    /**
     * Stays transparent if setStartColor is never called, so a flat drawable then shows nothing.
     */
    private int startColor = Color.TRANSPARENT;

    public GradientDrawableBuilder(Context context) {
        this.context = context;
    }

    public GradientDrawableBuilder setRounded(boolean rounded) {
        this.rounded = rounded;
        return this;
    }

    public GradientDrawableBuilder setGradient(boolean gradient) {
        this.gradient = gradient;
        return this;
    }

    /**
     * @param color "#rrggbb" or "#aarrggbb"
     */
    public GradientDrawableBuilder setStartColor(String color) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, so a bad
        // colour fails here, not when the drawable is built.
        this.startColor = Color.parseColor(color);
        return this;
    }

    public Drawable setEndColor(String color) {
        // Parsed even when gradient is off, so an unreadable end colour still throws in the flat
        // case.
        int endColor = Color.parseColor(color);
        GradientDrawable shape;
        if (gradient) {
            shape = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
        } else {
            shape = new GradientDrawable();
            shape.setColor(startColor);
        }
        shape.setShape(GradientDrawable.RECTANGLE);
        // GradientDrawable limits the corner radius to half the shorter side. A 100 dp radius
        // therefore gives fully rounded ends for any shape under 200 dp tall.
        if (rounded) {
            // 两端为半圆
            shape.setCornerRadius(ScreenUtils.dpToPx(context, 100f));
        }
        return shape;
    }
}
