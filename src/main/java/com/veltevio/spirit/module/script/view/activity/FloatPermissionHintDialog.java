/*
 * Shows a two-button hint dialog whose title, content, button labels and callbacks all come from
 * the DialogConfig passed in. Each button, back press and cancel goes through the private dismiss,
 * which closes the underlying dialog and then fires the optional dismiss listener. The button
 * handlers then call their own listener. onStart sizes the window to 300 dp wide with a
 * half-strength dim behind it, and onDestroy releases the view bindings.
 */
package com.veltevio.spirit.module.script.view.activity;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.veltevio.spirit.R;
import com.veltevio.spirit.dialog.BaseDialog;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.util.ScreenUtils;

// 提升悬浮窗方式框Dialog
public class FloatPermissionHintDialog extends BaseDialog<Dialogs.DialogConfig> {

    @BindView(R.id.common_dialog_title)
    TextView mCommonDialogTitle;

    @BindView(R.id.common_dialog_content)
    TextView mContentBottom;

    @BindView(R.id.common_dialog_btn_neg)
    TextView mButtonCancel;

    @BindView(R.id.common_dialog_btn_pos)
    TextView mButtonGo;

    Unbinder unbinder;

    public FloatPermissionHintDialog(Context context, Dialogs.DialogConfig config) {
        super(context, config);

        setContentView(R.layout.dialog_float_permission_hint);
        // Binding comes after setContentView so the layout's views exist under rootView, and the
        // returned Unbinder is kept for onDestroy.
        unbinder = ButterKnife.bind(this, rootView);

        mCommonDialogTitle.setText(config.title);
        mButtonCancel.setText(config.cancelText);
        mButtonGo.setText(config.goText);
        mContentBottom.setText(config.content);

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // cancelListener and goListener are called without null checks, so the config must
                // supply both. Only dismissListener is optional.
                config.cancelListener.onClick(v);
            }
        });

        mButtonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog is dismissed before the go listener runs, so that listener acts with
                // this dialog already closed.
                config.goListener.onClick(v);
            }
        });
    }

    private void dismiss() {

        dialog.dismiss();

        if (config.dismissListener != null) {
            config.dismissListener.onDismiss();
        }
    }

    @Override
    protected void onBackPressed() {
        dismiss();
    }

    @Override
    protected void onCancel() {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // dimAmount only applies when FLAG_DIM_BEHIND is set, so the flag is added alongside the
        // 0.5 dim.
        layoutParams.width = ScreenUtils.dpToPxInt(getContext(), 300);
        layoutParams.dimAmount = 0.5f;
        layoutParams.flags += WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    }

    @Override
    public void onDestroy() {
        unbinder.unbind();
    }

    @Override
    public void onShow() {

    }
}
