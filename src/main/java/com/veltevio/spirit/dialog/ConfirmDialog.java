/*
 * Collects a confirm dialog's settings through chained setters, several of them aliases that write
 * the same field. create() then turns the current settings into a new android Dialog inflated from
 * the common confirm layout. Button clicks, the back key and outside touches are routed to one
 * ConfirmDialogListener, and closing goes to the public onDismissListener. Settings are only read
 * inside create(), so changing them afterwards affects only dialogs created later.
 */
package com.veltevio.spirit.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltevio.spirit.R;

/**
 * Settings of a confirm dialog; create() builds the activity dialog from them. The two buttons
 * go by several names: negative = cancel = left, positive = confirm = ok = right. Buttons do not
 * close the dialog by themselves (the listener does), except when no listener is set.
 */
public class ConfirmDialog {

    private boolean cancelable = true;
    /**
     * Only takes effect while cancelable is also true; create() ANDs the two flags together.
     */
    private boolean canceledOnTouchOutside = true;
    private String title;
    private boolean showTitle = true;
    private CharSequence content;
    private String positiveText;
    private String negativeText;
    // null：有取消文字才显示取消按钮
    private Boolean singleButton;
    private ConfirmDialogListener listener;

    // 弹框关闭时回调（DialogQueue 用它接下一个）
    public DialogInterface.OnDismissListener onDismissListener;

    public ConfirmDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ConfirmDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public ConfirmDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialog setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public ConfirmDialog setContent(CharSequence content) {
        this.content = content;
        return this;
    }

    public ConfirmDialog setMessage(CharSequence message) {
        return setContent(message);
    }

    public ConfirmDialog setPositiveText(String text) {
        this.positiveText = text;
        return this;
    }

    public ConfirmDialog setConfirmText(String text) {
        return setPositiveText(text);
    }

    public ConfirmDialog setOkText(String text) {
        return setPositiveText(text);
    }

    public ConfirmDialog setRightButtonText(String text) {
        return setPositiveText(text);
    }

    public ConfirmDialog setNegativeText(String text) {
        this.negativeText = text;
        return this;
    }

    public ConfirmDialog setCancelText(String text) {
        return setNegativeText(text);
    }

    public ConfirmDialog setLeftButtonText(String text) {
        return setNegativeText(text);
    }

    public ConfirmDialog setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
        return this;
    }

    public ConfirmDialog setShowCancel(boolean showCancel) {
        return setSingleButton(!showCancel);
    }

    public ConfirmDialog setListener(ConfirmDialogListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * An explicit setSingleButton or setShowCancel choice wins. Otherwise the dialog has one
     * button exactly when no negative text is set: with negativeText null or "", only the positive
     * button shows.
     */
    public boolean isSingleButton() {
        return singleButton != null ? singleButton : TextUtils.isEmpty(negativeText);
    }

    /**
     * Builds the dialog (main thread). Without an activity the dialog goes in an overlay window.
     */
    public Dialog create(final Context context) {
        // A fresh Dialog is built on each call, so one ConfirmDialog can produce several
        // independent dialogs.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_common_confirm);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Any context that is not an Activity, such as the application context, has no window
            // token. The dialog is therefore given the overlay window type,
            // TYPE_APPLICATION_OVERLAY from Android O and TYPE_PHONE before it.
            if (!(context instanceof Activity)) {
                window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE);
            }
        }
        dialog.setCancelable(cancelable);
        // With cancelable false, an outside touch never cancels, even if
        // setCanceledOnTouchOutside(true) was called.
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);

        TextView titleView = dialog.findViewById(R.id.common_dialog_title);
        // The title row is hidden when showTitle is false or the title is null or empty.
        if (showTitle && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        ((TextView) dialog.findViewById(R.id.common_dialog_content)).setText(content);

        TextView positive = dialog.findViewById(R.id.common_dialog_btn_pos);
        // An empty or null positive text falls back to the dialog_button_ok string.
        positive.setText(TextUtils.isEmpty(positiveText) ? context.getString(R.string.dialog_button_ok) : positiveText);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a listener is set, the dialog stays open until the listener dismisses it.
                // Without one, the button just closes it.
                if (listener != null) {
                    listener.onPositiveClick(dialog, context);
                } else {
                    dialog.dismiss();
                }
            }
        });

        TextView negative = dialog.findViewById(R.id.common_dialog_btn_neg);
        // In single-button mode the negative button is hidden and gets no click handler.
        if (isSingleButton()) {
            negative.setVisibility(View.GONE);
        } else {
            // When shown with an empty negativeText, which needs setSingleButton(false), the
            // button reads dialog_button_cancel.
            negative.setText(TextUtils.isEmpty(negativeText) ? context.getString(R.string.dialog_button_cancel) : negativeText);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNegativeClick(dialog, context);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }

        // 返回键或点外面取消，按取消按钮处理
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Without a listener nothing more is needed, because cancelling already dismisses
                // the dialog.
                if (listener != null) {
                    listener.onNegativeClick(dialog, context);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(d);
                }
            }
        });
        return dialog;
    }

    /**
     * Button callbacks. Override one pair: onPositiveClick/onNegativeClick, or onConfirm/onCancel
     * (the first pair hands on to the second).
     */
    public static abstract class ConfirmDialogListener {

        /**
         * Overriding only onConfirm and onCancel works because these defaults forward to them.
         * Overriding onPositiveClick instead bypasses onConfirm.
         */
        public void onPositiveClick(Dialog dialog, Context context) {
            onConfirm(dialog, context);
        }

        public void onNegativeClick(Dialog dialog, Context context) {
            onCancel(dialog, context);
        }

        public void onConfirm(Dialog dialog, Context context) {
        }

        public void onCancel(Dialog dialog, Context context) {
        }
    }
}
