/*
 * Drawable that fills its bounds with a diagonal two-color gradient, with a lower edge that bows
 * downward. onBoundsChange rebuilds both the shader and the outline path for each new size, so
 * draw only paints the cached path.
 */
package com.veltevio.spirit.module.script.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.veltevio.spirit.util.ScreenUtils;

/**
 * Background of the upper part of the main screen: a blue-to-purple gradient whose lower edge
 * bends down in a soft curve.
 */
public class UpperBackgroundDrawable extends Drawable {

    private static final int START_COLOR = Color.parseColor("#796DF5");
    private static final int END_COLOR = Color.parseColor("#BF7AF7");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int curveHeight;

    public UpperBackgroundDrawable(Context context) {
        // Converted to pixels once, when the drawable is constructed. At a density of 3 this gives
        // 72px.
        curveHeight = ScreenUtils.dp2px(context, 24.0F);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The gradient runs from the top-left corner to the bottom-right corner, so it has to be
        // rebuilt whenever the bounds change.
        paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                START_COLOR, END_COLOR, Shader.TileMode.CLAMP));
        // The curve is limited to half the height so that short bounds still form a valid shape.
        // For example, bounds 100px high with a 72px curve use 50.
        int curve = Math.min(curveHeight, bounds.height() / 2);
        path.reset();
        path.moveTo(bounds.left, bounds.top);
        path.lineTo(bounds.right, bounds.top);
        path.lineTo(bounds.right, bounds.bottom - curve);
        // The control point sits curve pixels below the bottom. The midpoint of a quadratic curve
        // is 0.25·start + 0.5·control + 0.25·end, so the sides begin at bottom − curve and the
        // lowest point falls exactly on bounds.bottom at the center.
        path.quadTo(bounds.exactCenterX(), bounds.bottom + curve, bounds.left, bounds.bottom - curve);
        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners below the curve are never painted and the
        // paint alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
