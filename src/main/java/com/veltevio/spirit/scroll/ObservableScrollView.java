/*
 * A ScrollView subclass whose three constructors each pass their arguments to ScrollView's
 * matching constructor, so it adds no behaviour and can be inflated from layouts with or without a
 * style.
 */
package com.veltevio.spirit.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The main screen's scroll container.
 */
public class ObservableScrollView extends ScrollView {

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
