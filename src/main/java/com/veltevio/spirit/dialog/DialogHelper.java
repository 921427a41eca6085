/*
 * Turns a DialogConfig into a ConfirmDialog, copying its fields and wrapping its listener, and
 * shows it through DialogManager.show. The generic error dialog is built as a one-button
 * DialogConfig and shown the same way.
 */
package com.veltevio.spirit.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.veltevio.spirit.R;

/**
 * Shows a DialogConfig as a confirm dialog, and the generic request-failed dialog.
 */
public class DialogHelper {

    public static void show(Activity activity, final DialogConfig config) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setCancelable(config.cancelable);
        dialog.setShowTitle(config.titleVisible);
        dialog.setTitle(config.title);
        dialog.setContent(config.content);
        dialog.setPositiveText(config.positiveText);
        dialog.setNegativeText(config.negativeText);
        // This always makes singleButton explicit, so a visible negative button with no text reads
        // as the default cancel text rather than being hidden.
        dialog.setSingleButton(!config.negativeVisible);
        // Without a config listener, the ConfirmDialog has no listener, so each button simply
        // closes the dialog.
        if (config.listener != null) {
            // The wrapper overrides onPositiveClick and onNegativeClick directly, so cancelling by
            // the back key or an outside touch also reaches config.listener.onNegativeClick.
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onPositiveClick(Dialog dialog, Context context) {
                    config.listener.onPositiveClick(dialog, context);
                }

                @Override
                public void onNegativeClick(Dialog dialog, Context context) {
                    config.listener.onNegativeClick(dialog, context);
                }
            });
        }
        DialogManager.show(activity, dialog);
    }

    /**
     * One-button dialog telling the request failed; the button closes it.
     */
    public static void showErrorDialog(Activity activity) {
        DialogConfig config = new DialogConfig();
        config.title = activity.getString(R.string.dialog_error_title);
        config.content = activity.getString(R.string.dialog_error_content);
        config.positiveText = activity.getString(R.string.dialog_button_ok);
        // No listener is set, so the single OK button dismisses the dialog itself.
        config.negativeVisible = false;
        show(activity, config);
    }
}
