/*
 * Clips child drawing to a rounded rectangle the size of the view when cornerRadius is positive;
 * at 0 it draws like a plain FrameLayout. clipPath and bounds are reused on every draw, so no
 * objects are allocated per frame.
 */
package com.veltevio.spirit.rounded;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose children are clipped to round corners.
 */
public class RoundedFrameLayout extends FrameLayout {

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private int cornerRadius = 0;

    public RoundedFrameLayout(Context context) {
        this(context, null);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 需要裁剪子控件，始终走绘制流程
        setWillNotDraw(false);
    }

    /**
     * @param radius corner radius in pixels; 0 draws square corners
     */
    public void setCornerRadius(int radius) {
        // Negative values are clamped to 0, which turns clipping off; invalidate redraws with the
        // new corners.
        this.cornerRadius = Math.max(0, radius);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only the children drawn in dispatchDraw are clipped; the layout's own background is
        // drawn before this and keeps square corners.
        if (cornerRadius <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        // The path is rebuilt on every draw, so it follows any size change without a separate size
        // callback.
        clipPath.reset();
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // restoreToCount removes the clip after the children are drawn, so later drawing on this
        // canvas is not clipped.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
