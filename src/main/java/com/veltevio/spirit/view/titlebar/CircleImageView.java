/*
 * Clips the normal ImageView drawing to a path rebuilt on every onDraw: a rounded rectangle by
 * default, or a centered circle when oval is set. setImage, its one-argument form and loadImage
 * all reach one ImageLoadManager call, which is given this view, the source and the placeholder.
 */
package com.veltevio.spirit.view.titlebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.veltevio.spirit.image.ImageLoadManager;
import com.veltevio.spirit.util.ScreenUtils;

/**
 * ImageView drawn with round corners, or as a circle after setOval(true). The image comes from a
 * local file path or a URL, loaded off the main thread, with an optional placeholder until then.
 */
public class CircleImageView extends ImageView {

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private boolean oval = false;
    /**
     * Set once in the constructor; no setter changes it.
     */
    private float cornerRadius;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // dp2px rounds, so at density 1.5 this is 9 px.
        cornerRadius = ScreenUtils.dp2px(context, 6.0F);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    /**
     * @param source local file path or http(s) URL
     */
    public void setImage(String source) {
        setImage(source, null);
    }

    public void setImage(String source, Drawable placeholder) {
        ImageLoadManager.getInstance().display(this, source, placeholder);
    }

    public void loadImage(String url, Drawable placeholder) {
        setImage(url, placeholder);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Before layout there is no size to clip to, so the image is drawn unclipped.
        if (w == 0 || h == 0) {
            super.onDraw(canvas);
            return;
        }
        clipPath.reset();
        bounds.set(0, 0, w, h);
        if (oval) {
            // The radius is half the shorter side, so a 100 by 60 view gets a circle of radius 30
            // centered at 50, 30.
            clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring to the saved count removes the clip, so drawing after onDraw, such as the
        // foreground, is not cut.
        canvas.restoreToCount(save);
    }
}
