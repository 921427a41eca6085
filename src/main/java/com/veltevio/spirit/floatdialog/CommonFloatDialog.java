/*
 * A floating confirm dialog whose texts and buttons come from a Dialogs.DialogConfig.
 * CommonDialog.bind fills the shared confirm layout and is given a Runnable that dismisses this
 * dialog. The config also decides outside-tap cancelling and importance. onDestroy reports the
 * dismissal through CommonDialog.notifyDismissed after BaseDialog's own teardown.
 */
package com.veltevio.spirit.floatdialog;

import android.content.Context;
import android.view.WindowManager;

import com.veltevio.spirit.R;
import com.veltevio.spirit.dialog.BaseDialog;
import com.veltevio.spirit.ui.CommonDialog;
import com.veltevio.spirit.window.Dialogs;

/**
 * Float two-button dialog of a DialogConfig (tag 100001).
 */
public class CommonFloatDialog extends BaseDialog<Dialogs.DialogConfig> {

    public CommonFloatDialog(Context context, Dialogs.DialogConfig config) {
        super(context, config);
        setContentView(R.layout.dialog_common_confirm);
        CommonDialog.bind(contentView, config, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected boolean isCanceledOnTouchOutside() {
        // Outside taps cancel only when the dialog is cancelable at all; cancelableOutside alone
        // is not enough.
        return config.cancelable && config.cancelableOutside;
    }

    @Override
    public boolean isImportant() {
        return config.important;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dims whatever lies behind to half brightness. The flag is OR-ed in, so flags set by
        // BaseDialog.onStart stay.
        layoutParams.dimAmount = 0.5f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonDialog.notifyDismissed(config);
    }
}
