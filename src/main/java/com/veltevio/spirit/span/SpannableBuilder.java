/*
 * Appends text parts to one SpannableStringBuilder and lets the caller style only the most recent
 * part, tracked by its start offset; build() hands out a copy.
 */
package com.veltevio.spirit.span;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Builds styled text piece by piece. setColor and setBold style the part appended last.
 */
public class SpannableBuilder {

    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private int lastStart = 0;

    public SpannableBuilder append(CharSequence part) {
        // lastStart moves even for a null part, so styling after append(null) covers nothing.
        // Example: append("ab"), append("cd"), setBold() bolds offsets 2 to 4.
        lastStart = text.length();
        if (part != null) {
            text.append(part);
        }
        return this;
    }

    public SpannableBuilder setColor(int color) {
        if (text.length() > lastStart) {
            // Exclusive at both ends, so text appended later does not pick up this style.
            text.setSpan(new ForegroundColorSpan(color), lastStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public SpannableBuilder setBold() {
        if (text.length() > lastStart) {
            text.setSpan(new StyleSpan(Typeface.BOLD), lastStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public CharSequence build() {
        // A copy, so later appends and spans do not change text already handed out.
        return new SpannableStringBuilder(text);
    }
}
