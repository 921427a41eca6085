/*
 * Measures as the base ImageView does, then copies the one exact side onto the other and fits it
 * within any AT_MOST limit.
 */
package com.veltevio.spirit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Square icon image. A side left to wrap_content takes the size of the other side, so an icon
 * keeps its square in grid cells of any width.
 */
public class IconView extends ImageView {

    public IconView(Context context) {
        this(context, null);
    }

    public IconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // FIT_CENTER scales the drawable to fit inside the square without cropping.
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // The copy happens only when exactly one side is EXACTLY; both exact or neither keeps the
        // base measurement, which need not be square.
        if (widthMode == View.MeasureSpec.EXACTLY && heightMode != View.MeasureSpec.EXACTLY) {
            setMeasuredDimension(w, fit(w, heightMeasureSpec));
        } else if (heightMode == View.MeasureSpec.EXACTLY && widthMode != View.MeasureSpec.EXACTLY) {
            setMeasuredDimension(fit(h, widthMeasureSpec), h);
        }
    }

    private static int fit(int size, int spec) {
        if (View.MeasureSpec.getMode(spec) == View.MeasureSpec.AT_MOST) {
            // For example width exactly 120 px with height AT_MOST 100 gives 120 by 100; with an
            // UNSPECIFIED height it gives 120 by 120.
            return Math.min(size, View.MeasureSpec.getSize(spec));
        }
        return size;
    }
}
