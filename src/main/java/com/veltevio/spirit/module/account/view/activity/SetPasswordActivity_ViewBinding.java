/*
 * Connects SetPasswordActivity's title bar and two password inputs to the layout, and routes the
 * submit button to onClickSubmit through a debounced listener. unbind clears those fields and the
 * listener, and it throws if called a second time.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.module.account.view.widget.GameInputView;

public class SetPasswordActivity_ViewBinding implements Unbinder {
  private SetPasswordActivity target;

  private View submitView;

  public SetPasswordActivity_ViewBinding(final SetPasswordActivity target, View source) {
    this.target = target;

    View view;
    // Optional lookups: a missing view leaves its field null instead of failing here.
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.activity_set_password_title_bar, "field 'mTitleBar'", TitleBar.class);
    target.mPassword = Utils.findOptionalViewAsType(source, R.id.activity_set_password_password, "field 'mPassword'", GameInputView.class);
    target.mPasswordAgain = Utils.findOptionalViewAsType(source, R.id.activity_set_password_password_again, "field 'mPasswordAgain'", GameInputView.class);
    // The submit button has no optional check, so the layout must contain it or setting the
    // listener throws.
    view = source.findViewById(R.id.activity_set_password_submit);
    submitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSubmit();
      }
    });
  }

  @Override
  public void unbind() {
    SetPasswordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mPassword = null;
    target.mPasswordAgain = null;

    // Detaching the listener removes its reference back to the activity.
    submitView.setOnClickListener(null);
    submitView = null;
  }
}
