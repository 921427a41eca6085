package com.veltevio.spirit.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener about every scroll position change and when the bottom is
 * reached.
 */
public class ObservableScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrollChanged(ObservableScrollView view, int x, int y, int oldX, int oldY);

        void onScrollToBottom(ObservableScrollView view);
    }

    private OnScrollListener scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener == null) {
            return;
        }
        scrollListener.onScrollChanged(this, x, y, oldX, oldY);
        if (getChildCount() > 0 && y != oldY
                && y + getHeight() - getPaddingBottom() >= getChildAt(0).getBottom()) {
            scrollListener.onScrollToBottom(this);
        }
    }
}
