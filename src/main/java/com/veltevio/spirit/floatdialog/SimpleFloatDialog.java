/*
 * A dimmed float confirm dialog shown before a float page closes. It reuses the common confirm
 * layout with fixed texts. The negative button dismisses only this dialog; the positive one
 * dismisses it and then closes the controller's top float view. It takes no config, hence
 * BaseDialog<Void>.
 */
package com.veltevio.spirit.floatdialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.dialog.BaseDialog;
import com.veltevio.spirit.window.FloatViewManager;

/**
 * Asks before a float page closes (tag 120001, shown when that page is cancelled): "close"
 * closes this dialog and the float view under it, "continue" only this dialog.
 */
public class SimpleFloatDialog extends BaseDialog<Void> {

    public SimpleFloatDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_common_confirm);
        ((TextView) findViewById(R.id.common_dialog_title)).setText(R.string.float_close_title);
        ((TextView) findViewById(R.id.common_dialog_content)).setText(R.string.float_close_content);

        // The negative slot is the stay button: dismissing only this dialog returns to the float
        // page underneath.
        TextView stay = (TextView) findViewById(R.id.common_dialog_btn_neg);
        stay.setText(R.string.float_close_stay);
        stay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The positive slot is the leave button. It ends two windows: this dialog, then the page
        // under it.
        TextView leave = (TextView) findViewById(R.id.common_dialog_btn_pos);
        leave.setText(R.string.float_close_leave);
        leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 自己关掉后，栈顶就是被询问的那个浮窗
                FloatViewManager.getInstance().getController().close();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Half dimming behind the dialog, OR-ed in so flags from BaseDialog.onStart are kept.
        layoutParams.dimAmount = 0.5f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    }
}
