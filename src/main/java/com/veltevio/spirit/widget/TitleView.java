/*
 * The constructor widens the left padding to make room for the bar. onDraw then paints the bar in
 * that room before the text. Its width and gap come from dp values, so they scale with screen
 * density.
 */
package com.veltevio.spirit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veltevio.spirit.util.ScreenUtils;

/**
 * Section title: bold text with a short coloured bar on its left.
 */
public class TitleView extends TextView {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int barWidth;
    private final int barGap;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barWidth = ScreenUtils.dp2px(context, 3.0F);
        barGap = ScreenUtils.dp2px(context, 6.0F);
        barPaint.setColor(Color.parseColor("#796DF5"));
        setTypeface(getTypeface(), Typeface.BOLD);
        setPadding(getPaddingLeft() + barWidth + barGap, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar spans the middle half of the height; for a 48 px view it runs from 12 to 36.
        float inset = getHeight() / 4f;
        // Subtracting the added bar width and gap finds the bar's x, so any padding from
        // attributes stays to the bar's left.
        int left = getPaddingLeft() - barWidth - barGap;
        canvas.drawRect(left, inset, left + barWidth, getHeight() - inset, barPaint);
        super.onDraw(canvas);
    }
}
