package com.veltevio.spirit.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Fields of a confirm dialog for DialogHelper.show: title row, content, a positive button and an
 * optional negative one.
 */
public class DialogConfig {
    public boolean cancelable = true;
    public String title;
    public boolean titleVisible = true;
    public CharSequence content;
    public String positiveText;
    public String negativeText;
    public boolean negativeVisible = true;
    public ButtonListener listener;

    public interface ButtonListener {
        void onPositiveClick(Dialog dialog, Context context);

        void onNegativeClick(Dialog dialog, Context context);
    }
}
