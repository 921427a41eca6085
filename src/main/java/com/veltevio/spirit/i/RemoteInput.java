package com.veltevio.spirit.i;

import android.os.Bundle;

/**
 * 通知动作上的一个输入项（回复框）：结果键、提示文字、备选答案。
 */
public class RemoteInput {

    private final String resultKey;
    private final CharSequence label;
    private final CharSequence[] choices;
    private final boolean allowFreeFormInput;
    private final Bundle extras;

    public RemoteInput(String resultKey, CharSequence label, CharSequence[] choices,
                       boolean allowFreeFormInput, Bundle extras) {
        this.resultKey = resultKey;
        this.label = label;
        this.choices = choices;
        this.allowFreeFormInput = allowFreeFormInput;
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getResultKey() {
        return resultKey;
    }

    public CharSequence getLabel() {
        return label;
    }

    public CharSequence[] getChoices() {
        return choices;
    }

    public boolean getAllowFreeFormInput() {
        return allowFreeFormInput;
    }

    public Bundle getExtras() {
        return extras;
    }
}
