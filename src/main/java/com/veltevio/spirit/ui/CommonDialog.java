/*
 * Shows a title, a message and one or two buttons from a Dialogs.DialogConfig. The constructor
 * sets up an untitled dialog with a transparent window. It passes its content view and a dismiss
 * action to bind(), which reads the config's getters so subclasses such as the inner DialogConfig
 * can supply texts and listeners. Every close ends in notifyDismissed().
 */
package com.veltevio.spirit.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.window.Dialogs;

/**
 * The common two-button dialog of a Dialogs.DialogConfig, in an activity. bind() fills the same
 * layout for the float version (CommonFloatDialog).
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context, final Dialogs.DialogConfig config) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_confirm);
        if (getWindow() != null) {
            // The transparent window background lets the layout's own background and corners show.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(config.cancelable);
        // Touching outside closes the dialog only when it is cancelable at all and
        // cancelableOutside is set; the back key follows cancelable alone.
        setCanceledOnTouchOutside(config.cancelable && config.cancelableOutside);
        bind(findViewById(android.R.id.content), config, new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
        // Runs for button, back-key and outside-touch closes alike, so the config's listeners hear
        // of every close.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyDismissed(config);
            }
        });
    }

    /**
     * Fills title, content and buttons of the dialog_common_confirm layout under root. A button
     * closes the dialog first (unless dismissOnClick is off and it has a listener), then calls
     * its listener; the right one also calls config.listener.onConfirm().
     */
    public static void bind(View root, final Dialogs.DialogConfig config, final Runnable dismiss) {
        Context context = root.getContext();
        TextView title = root.findViewById(R.id.common_dialog_title);
        if (TextUtils.isEmpty(config.title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(config.title);
            title.setVisibility(View.VISIBLE);
        }
        ((TextView) root.findViewById(R.id.common_dialog_content)).setText(config.getContentText());

        TextView right = root.findViewById(R.id.common_dialog_btn_pos);
        String rightText = config.getRightText();
        // Empty or null texts fall back to the OK and Cancel strings.
        right.setText(TextUtils.isEmpty(rightText) ? context.getString(R.string.dialog_button_ok) : rightText);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener listener = config.getRightListener();
                // The dialog closes first when dismissOnClick is set or nothing would handle the
                // click. Example: dismissOnClick false with only config.listener set keeps it open
                // and calls onConfirm, while with neither listener set the click just closes it.
                if (config.dismissOnClick || (listener == null && config.listener == null)) {
                    dismiss.run();
                }
                if (listener != null) {
                    listener.onClick(v);
                }
                if (config.listener != null) {
                    config.listener.onConfirm();
                }
            }
        });

        TextView left = root.findViewById(R.id.common_dialog_btn_neg);
        // With singleButton the left button is hidden and gets no click handler.
        if (config.singleButton) {
            left.setVisibility(View.GONE);
        } else {
            String leftText = config.getLeftText();
            left.setText(TextUtils.isEmpty(leftText) ? context.getString(R.string.dialog_button_cancel) : leftText);
            left.setVisibility(View.VISIBLE);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View.OnClickListener listener = config.getLeftListener();
                    // Unlike the right button, config.listener is not consulted here, so a left
                    // click with no left listener always closes.
                    if (config.dismissOnClick || listener == null) {
                        dismiss.run();
                    }
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
    }

    /**
     * Tells the config's close listeners that the dialog is gone.
     */
    public static void notifyDismissed(Dialogs.DialogConfig config) {
        // popupListener is told first, then dismissListener; either may be null.
        if (config.popupListener != null) {
            config.popupListener.onDismiss();
        }
        if (config.dismissListener != null) {
            config.dismissListener.onDismiss();
        }
    }

    /**
     * The same config under the positive/negative names; these win over the left/right ones.
     */
    public static class DialogConfig extends Dialogs.DialogConfig {
        public String positiveText;
        public String negativeText;
        public View.OnClickListener positiveListener;
        public View.OnClickListener negativeListener;

        @Override
        public String getRightText() {
            // An empty positiveText falls through to the parent's value; e.g. positiveText "Save"
            // shows "Save" whatever the parent's right text holds.
            return !TextUtils.isEmpty(positiveText) ? positiveText : super.getRightText();
        }

        @Override
        public String getLeftText() {
            return !TextUtils.isEmpty(negativeText) ? negativeText : super.getLeftText();
        }

        @Override
        public View.OnClickListener getRightListener() {
            // A null positiveListener lets the parent's right listener apply; the left getters
            // below mirror these two.
            return positiveListener != null ? positiveListener : super.getRightListener();
        }

        @Override
        public View.OnClickListener getLeftListener() {
            return negativeListener != null ? negativeListener : super.getLeftListener();
        }
    }
}
