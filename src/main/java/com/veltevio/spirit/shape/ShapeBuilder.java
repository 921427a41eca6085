/*
 * Produces a filled rectangle drawable from a colour, optionally with pill ends and a touch
 * ripple. The two setters only record flags, and each setColor call reads them and builds new
 * drawables, so one builder can make several backgrounds.
 */
package com.veltevio.spirit.shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

import com.veltevio.spirit.util.ScreenUtils;

/**
 * Builds a solid background: setRounded/setRipple first, then setColor gives the drawable.
 * Rounded means pill-shaped ends; ripple adds a touch ripple over the colour.
 */
public class ShapeBuilder {

    private final Context context;
    private boolean rounded;
    private boolean ripple;

    public ShapeBuilder(Context context) {
        this.context = context;
    }

    public ShapeBuilder setRounded(boolean rounded) {
        this.rounded = rounded;
        return this;
    }

    public ShapeBuilder setRipple(boolean ripple) {
        this.ripple = ripple;
        return this;
    }

    public Drawable setColor(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        if (rounded) {
            // 半径大于高度的一半时两端为半圆
            shape.setCornerRadius(ScreenUtils.dpToPx(context, 100f));
        }
        // Without ripple the plain shape is the result; otherwise it becomes the content layer of
        // a RippleDrawable.
        if (!ripple) {
            return shape;
        }
        // The mask gets the same corner radius as the shape so the translucent black ripple stays
        // inside the rounded ends, since the ripple only shows where the mask is drawn.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        if (rounded) {
            mask.setCornerRadius(ScreenUtils.dpToPx(context, 100f));
        }
        return new RippleDrawable(ColorStateList.valueOf(0x33000000), shape, mask);
    }
}
