/*
 * Builds a title bar from an inflated layout with a centred title, optional left and right text
 * and image slots, and a right-hand area that can take extra items at run time. The fixed slots
 * start hidden; each setter fills one and makes it visible, and ignores a resource id of 0 or less
 * or an empty string, so those calls cannot clear or hide a slot. addItem creates a text or image
 * view from a TitleBarItem, appends it to the right area and records it by the item's id.
 */
package com.veltevio.spirit.view.titlebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.util.ScreenUtils;

import java.util.HashMap;

public class TitleBar extends LinearLayout {

    private TextView midTitle;
    private TextView leftText;
    private TextView rightText;
    private ImageView leftImg;
    private ImageView rightImg;
    private ImageView rightImgTwo;

    private ViewGroup rightLayout;

    /**
     * Maps TitleBarItem ids to the views addItem made; a repeated id replaces the map entry while
     * the older view stays in the right area.
     */
    private HashMap<Integer, View> itemViews;

    /**
     * Both shorter constructors chain to the three-argument one, so initViews runs exactly once
     * whichever is used.
     */
    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        if (context == null) {
            return;
        }

        // Attaches the inflated children to this bar, so the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.widget_title_bar, this);

        midTitle = findViewById(R.id.mid_title);

        // Side slots start GONE; the title keeps whatever the layout gives it.
        leftText = findViewById(R.id.left_text);
        leftText.setVisibility(View.GONE);

        rightText = findViewById(R.id.right_text);
        rightText.setVisibility(View.GONE);

        leftImg = findViewById(R.id.left_img);
        leftImg.setVisibility(View.GONE);

        rightImg = findViewById(R.id.right_img);
        rightImg.setVisibility(View.GONE);

        rightImgTwo = findViewById(R.id.right_img2);
        rightImgTwo.setVisibility(View.GONE);

        rightLayout = findViewById(R.id.title_bar_right_layout);

        itemViews = new HashMap<>();
    }

    /**
     * Takes a View visibility constant; unlike setRightImageTwo it can hide the slot, and it
     * changes neither image nor listener.
     */
    public void setRightImageTwoVisibility(int visibility) {
        rightImgTwo.setVisibility(visibility);
    }

    public void showRightText() {
        rightText.setVisibility(View.VISIBLE);
    }

    /**
     * Only toggles enabled; a disabled text still shows, but its click listener stops firing.
     */
    public void setRightTextEnable(boolean enabled) {
        rightText.setEnabled(enabled);
    }

    public void hideRightText() {
        rightText.setVisibility(View.GONE);
    }

    public void setTitle(int titleRes) {
        // Ids of 0 or less are ignored, so a title cannot be cleared this way.
        if (titleRes <= 0 || null == midTitle) {
            return;
        }
        midTitle.setText(titleRes);
    }

    public void setTitle(String title) {
        if (TextUtils.isEmpty(title) || null == midTitle) {
            return;
        }
        midTitle.setText(title);
    }

    public void setTitleColor(int color) {
        // ARGB colors with full alpha are negative ints, so only the view is checked
        if (null == midTitle) {
            return;
        }
        midTitle.setTextColor(color);
    }

    /**
     * A null listener keeps any listener set earlier rather than removing it; the same holds for
     * the other image setters and setRightTextWithClick.
     */
    public void setLeftImage(int imgRes, View.OnClickListener listener) {
        if (imgRes <= 0 || null == leftImg) {
            return;
        }
        leftImg.setImageResource(imgRes);
        // Only a GONE slot is made visible; an INVISIBLE one stays invisible.
        if (leftImg.getVisibility() == View.GONE) {
            leftImg.setVisibility(View.VISIBLE);
        }
        if(listener != null) {
            leftImg.setOnClickListener(listener);
        }
    }

    public void setRightImage(int imgRes, View.OnClickListener listener) {
        if (imgRes <= 0 || null == rightImg) {
            return;
        }
        rightImg.setImageResource(imgRes);
        if (rightImg.getVisibility() == View.GONE) {
            rightImg.setVisibility(View.VISIBLE);
        }
        if(listener != null) {
            rightImg.setOnClickListener(listener);
        }
    }

    public void setRightImageTwo(int imgRes, View.OnClickListener listener) {
        if (imgRes <= 0 || null == rightImgTwo) {
            return;
        }
        rightImgTwo.setImageResource(imgRes);
        if (rightImgTwo.getVisibility() == View.GONE) {
            rightImgTwo.setVisibility(View.VISIBLE);
        }
        if(listener != null) {
            rightImgTwo.setOnClickListener(listener);
        }
    }

    public void setLeftText(int textRes) {
        if (textRes <= 0 || null == leftText) {
            return;
        }
        leftText.setText(textRes);
        if (leftText.getVisibility() == View.GONE) {
            leftText.setVisibility(View.VISIBLE);
        }
    }

    public void setLeftText(String text) {
        if (TextUtils.isEmpty(text) || null == leftText) {
            return;
        }
        leftText.setText(text);
        if (leftText.getVisibility() == View.GONE) {
            leftText.setVisibility(View.VISIBLE);
        }
    }

    public void setRightTextWithClick(int textRes, View.OnClickListener listener) {
        if (textRes <= 0 || null == rightText) {
            return;
        }
        rightText.setText(textRes);
        if (rightText.getVisibility() == View.GONE) {
            rightText.setVisibility(View.VISIBLE);
        }
        if(listener != null) {
            rightText.setOnClickListener(listener);
        }
    }

    /**
     * Same as setRightTextWithClick but leaves the click listener untouched.
     */
    public void setRightText(int textRes) {
        if (textRes <= 0 || null == rightText) {
            return;
        }
        rightText.setText(textRes);
        if (rightText.getVisibility() == View.GONE) {
            rightText.setVisibility(View.VISIBLE);
        }
    }

    public void setRightText(String text) {
        if (TextUtils.isEmpty(text) || null == rightText) {
            return;
        }
        rightText.setText(text);
        if (rightText.getVisibility() == View.GONE) {
            rightText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Colours a child found by id on each call, not this LinearLayout itself.
     */
    public void setTitleBarBackgroundColor(int color) {
        findViewById(R.id.title_bar_root).setBackgroundColor(color);
    }

    public ImageView getRightImgTwo() {
        return rightImgTwo;
    }

    public TextView getRightText() {
        return rightText;
    }


    public enum ItemType {
        TEXT,
        IMAGE
    }

    /**
     * Appends to the right area in call order, after any items added earlier.
     */
    public void addItem(ItemType type, TitleBarItem item) {
        switch (type) {
            case TEXT: {
                TextView textView = new TextView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A 15 dp right margin keeps items apart; dp2px converts it for the screen
                // density.
                params.rightMargin = ScreenUtils.dp2px(getContext(), 15.0F);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                // The dimension is already in pixels, so the unit must be PX to avoid scaling it a
                // second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.pt_26));
                // -1 means no colour was chosen, so the common third text colour is used; opaque
                // white is also -1 as an ARGB int, so it gets the default too.
                if(item.textColor != -1) {
                    textView.setTextColor(item.textColor);
                } else {
                    textView.setTextColor(getResources().getColor(R.color.common_text_third));
                }
                textView.setText(item.text);
                textView.setOnClickListener(item.getClickListener());
                itemViews.put(item.id, textView);
                rightLayout.addView(textView);
                break;
            }
            case IMAGE: {
                ImageView imageView = new ImageView(getContext());
                // Square, sized to the title bar height, so the tap area fills the bar vertically.
                int size = getResources().getDimensionPixelSize(R.dimen.common_title_bar_height);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.rightMargin = ScreenUtils.dp2px(getContext(), 15.0F);
                imageView.setLayoutParams(params);
                // CENTER draws the drawable at its own size without scaling.
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(item.getDrawable());
                imageView.setOnClickListener(item.getClickListener());
                itemViews.put(item.id, imageView);
                rightLayout.addView(imageView);
                break;
            }
        }
    }

    /**
     * Plain holder read by addItem; drawable and textColor have no setters and are assigned
     * through their public fields.
     */
    public static class TitleBarItem {

        public String text;
        public Drawable drawable;
        /**
         * Stays 0 when setId is never called, so such items share one map key.
         */
        public int id;
        public View.OnClickListener clickListener;
        /**
         * -1 tells addItem to use the default text colour.
         */
        public int textColor = -1;

        public TitleBarItem setId (int id) {
            this.id = id;
            return this;
        }

        public TitleBarItem setText (String text) {
            this.text = text;
            return this;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public TitleBarItem setOnClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

    }

}
