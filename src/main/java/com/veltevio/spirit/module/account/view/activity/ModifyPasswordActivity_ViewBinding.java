/*
 * Connects ModifyPasswordActivity's annotated fields and its done button to the inflated layout.
 * The constructor looks up the four views, any of which may be absent, and wires the done button
 * to onClickDone. unbind clears the fields and the listener, and it may run only once.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.module.account.view.widget.GameInputView;

public class ModifyPasswordActivity_ViewBinding implements Unbinder {
  private ModifyPasswordActivity target;

  private View doneView;

  public ModifyPasswordActivity_ViewBinding(final ModifyPasswordActivity target, View source) {
    this.target = target;

    View view;
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.activity_modify_password_title_bar, "field 'mTitleBar'", TitleBar.class);
    target.mOldPassword = Utils.findOptionalViewAsType(source, R.id.activity_modify_password_old_password, "field 'mOldPassword'", GameInputView.class);
    target.mNewPassword = Utils.findOptionalViewAsType(source, R.id.activity_modify_password_new_password, "field 'mNewPassword'", GameInputView.class);
    target.mNewPasswordAgain = Utils.findOptionalViewAsType(source, R.id.activity_modify_password_new_password_again, "field 'mNewPasswordAgain'", GameInputView.class);
    // The done button is looked up without the optional check, so the layout must contain it or
    // setting the listener throws.
    view = source.findViewById(R.id.activity_modify_password_btn_done);
    doneView = view;
    // Debounced, so rapid repeat taps do not start several password changes at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDone();
      }
    });
  }

  @Override
  public void unbind() {
    ModifyPasswordActivity target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mOldPassword = null;
    target.mNewPassword = null;
    target.mNewPasswordAgain = null;

    doneView.setOnClickListener(null);
    doneView = null;
  }
}
