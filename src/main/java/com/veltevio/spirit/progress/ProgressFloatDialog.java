package com.veltevio.spirit.progress;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.dialog.BaseDialog;
import com.veltevio.spirit.window.Dialogs;

/**
 * Float loading dialog with a spinner and the builder's message (tag 100002). Back closes it
 * only when the builder is cancelable; a touch outside never does.
 */
public class ProgressFloatDialog extends BaseDialog<Dialogs.ProgressDialogBuilder> {

    private final TextView messageView;

    public ProgressFloatDialog(Context context, Dialogs.ProgressDialogBuilder builder) {
        super(context, builder);
        setContentView(R.layout.dialog_common_loading);
        messageView = (TextView) findViewById(R.id.dialog_loading_text);
        setMessage(builder.message);
    }

    public void setMessage(String message) {
        config.message = message;
        messageView.setText(TextUtils.isEmpty(message) ? getResources().getString(R.string.dialog_loading) : message);
    }

    @Override
    protected boolean isCanceledOnTouchOutside() {
        return false;
    }
}
