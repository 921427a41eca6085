/*
 * RelativeLayout that reports height changes to one optional listener: after each size change it
 * calls onSizeShrunk when the new height is smaller than the old one, and onSizeRestored
 * otherwise.
 */
package com.veltevio.spirit.module.account.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SizeChangeRelativeLayout extends RelativeLayout{
    public SizeChangeRelativeLayout(Context context) {
        super(context);
    }

    public SizeChangeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public SizeChangeRelativeLayout(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(listener != null){
            // Only height is compared, so a width-only change or the first layout (old height 0)
            // counts as restored; e.g. 1800 to 1100 shrinks, and 1100 to 1800 restores.
            if(h < oldh){
                listener.onSizeShrunk();
            }else{
                listener.onSizeRestored();
            }
        }

    }

    /**
     * Null until setSizeChangeListener is called; while it is null, size changes are not reported.
     */
    SizeChangeListener listener;

    public interface SizeChangeListener{
        void onSizeShrunk();

        void onSizeRestored();
    }

    public void setSizeChangeListener(SizeChangeListener listener){
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

}
