package com.veltevio.spirit.avatar;

import android.content.Context;
import android.util.AttributeSet;

import com.veltevio.spirit.view.titlebar.CircleImageView;

/**
 * Round avatar image: a CircleImageView that is always drawn as a circle.
 */
public class AvatarView extends CircleImageView {

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOval(true);
    }
}
