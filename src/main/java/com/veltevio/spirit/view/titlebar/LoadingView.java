/*
 * Draws a full track ring and a 90-degree arc on it, taking the arc's start angle from the uptime
 * clock on each frame, so the rotation needs no animator state. While the view is shown, each draw
 * asks for the next frame; becoming visible again restarts that loop with one invalidate.
 */
package com.veltevio.spirit.view.titlebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.veltevio.spirit.util.ScreenUtils;

/**
 * Loading spinner: an arc that turns once a second while the view is shown.
 */
public class LoadingView extends View {

    private static final long TURN_MS = 1000L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int defaultSize;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float stroke = ScreenUtils.dp2px(context, 3.0F);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.parseColor("#DDDDDD"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.parseColor("#796DF5"));
        // The 36 dp size onMeasure asks for when the parent leaves the size open.
        defaultSize = ScreenUtils.dp2px(context, 36.0F);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize takes the exact size under EXACTLY, the smaller of 36 dp and the limit under
        // AT_MOST, and 36 dp when UNSPECIFIED; width and height are resolved separately.
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centered on the oval's edge, so insetting by half its width keeps the ring
        // inside the view.
        float half = arcPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + half;
        float top = (getHeight() - size) / 2f + half;
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawOval(oval, trackPaint);
        // For example uptime 12250 ms is 250 ms into the turn, so the arc starts at 250 * 360 /
        // 1000 = 90 degrees.
        float start = (SystemClock.uptimeMillis() % TURN_MS) * 360f / TURN_MS;
        canvas.drawArc(oval, start, 90f, false, arcPaint);
        if (isShown()) {
            // The next frame is requested only while shown, so a hidden spinner stops redrawing.
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
