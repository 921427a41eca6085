/*
 * Fills the four TextView fields of FloatPermissionHintDialog from the dialog's root view when
 * ButterKnife.bind is called, and clears them in unbind. Each lookup is required, so a layout that
 * lacks one of the ids, or holds a non-TextView there, fails during construction. The dialog's
 * onDestroy calls unbind through its stored Unbinder, and a second call throws
 * IllegalStateException.
 */
package com.veltevio.spirit.module.script.view.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;

public class FloatPermissionHintDialog_ViewBinding implements Unbinder {
  private FloatPermissionHintDialog target;

  public FloatPermissionHintDialog_ViewBinding(FloatPermissionHintDialog target, View source) {
    this.target = target;

    target.mCommonDialogTitle = Utils.findRequiredViewAsType(source, R.id.common_dialog_title, "field 'mCommonDialogTitle'", TextView.class);
    target.mContentBottom = Utils.findRequiredViewAsType(source, R.id.common_dialog_content, "field 'mContentBottom'", TextView.class);
    target.mButtonCancel = Utils.findRequiredViewAsType(source, R.id.common_dialog_btn_neg, "field 'mButtonCancel'", TextView.class);
    target.mButtonGo = Utils.findRequiredViewAsType(source, R.id.common_dialog_btn_pos, "field 'mButtonGo'", TextView.class);
  }

  @Override
  public void unbind() {
    FloatPermissionHintDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCommonDialogTitle = null;
    target.mContentBottom = null;
    target.mButtonCancel = null;
    target.mButtonGo = null;
  }
}
