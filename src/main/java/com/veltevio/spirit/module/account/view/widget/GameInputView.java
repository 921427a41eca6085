/*
 * Compound input row that inflates its own layout into this FrameLayout and copies the
 * android:hint from the layout tag onto the inner edit text. A text watcher keeps the clear button
 * shown only while the field holds text. Callers drive the other parts through setters: the arrow
 * appears once an arrow listener is set, and the right text appears once it is non-empty.
 */
package com.veltevio.spirit.module.account.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.veltevio.spirit.R;

/**
 * Input row of the account screens: an edit text with a clear button, an optional arrow (saved
 * accounts) and an optional right text (e.g. "get SMS code"). android:hint of the layout goes to
 * the edit text.
 */
public class GameInputView extends FrameLayout {

    ImageView mBtnClearText;
    TextView mRightText;
    EditText mEditText;
    ImageView mArrow;

    private View.OnClickListener arrowListener;

    public GameInputView(Context context) {
        this(context, null);
    }

    public GameInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is true, so the inflated views become children of this FrameLayout before
        // the view fields are bound.
        LayoutInflater.from(context).inflate(R.layout.widget_game_input, this, true);
        ButterKnife.bind(this);

        if (attrs != null) {
            // Only android:hint is requested, so index 0 is that attribute. The array is recycled
            // before the hint is used because the CharSequence has already been taken out of it.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            CharSequence hint = a.getText(0);
            a.recycle();
            if (hint != null) {
                mEditText.setHint(hint);
            }
        }

        // 有内容时才显示清除按钮
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });
        // The watcher only fires on later edits, so this call sets the starting state, which hides
        // the button for an empty field.
        updateClearButton();
    }

    private void updateClearButton() {
        // GONE rather than INVISIBLE, so a hidden clear button takes no room in the row.
        mBtnClearText.setVisibility(mEditText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    void onClickClearText() {
        // Emptying the text triggers afterTextChanged, which hides the clear button; focus is then
        // put back on the field.
        mEditText.setText("");
        mEditText.requestFocus();
    }

    void onClickedArrow() {
        if (arrowListener != null) {
            // The arrow view is passed as the clicked view, so listeners always receive mArrow.
            arrowListener.onClick(mArrow);
        }
    }

    public void setInputMaxLength(int maxLength) {
        // Replaces every filter on the field with a single length filter; with maxLength 11,
        // typing or pasting stops at 11 characters.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

    public void setText(String text) {
        // A null argument becomes an empty field, which keeps getText non-null and hides the clear
        // button through the watcher.
        mEditText.setText(text == null ? "" : text);
    }

    // 不会返回 null
    public String getText() {
        return mEditText.getText().toString();
    }

    public EditText getEditText() {
        return mEditText;
    }

    public ImageView getArrow() {
        return mArrow;
    }

    // 设了监听才显示箭头，调用方可再隐藏
    public void setArrowListener(View.OnClickListener listener) {
        arrowListener = listener;
        mArrow.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Focuses the edit text, cursor at the end, and opens the keyboard for it.
     */
    public void requestInputFocus() {
        mEditText.requestFocus();
        // Putting the selection at length() leaves the cursor after the last character: for "abc"
        // it sits at index 3.
        mEditText.setSelection(mEditText.length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, and in that case the keyboard is simply not requested.
        if (imm != null) {
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void setRightText(String text) {
        mRightText.setText(text);
        // A null or empty text hides the right text, so setRightText(null) removes it from the
        // row.
        mRightText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setRightTextClickListener(View.OnClickListener listener) {
        mRightText.setOnClickListener(listener);
    }

    // 不可点时变淡，例如倒计时中
    public void setRightTextEnabled(boolean enabled) {
        mRightText.setEnabled(enabled);
        // Alpha is set together with the enabled flag, so a disabled right text shows at half
        // opacity and returns to full opacity when enabled again.
        mRightText.setAlpha(enabled ? 1f : 0.5f);
    }
}
