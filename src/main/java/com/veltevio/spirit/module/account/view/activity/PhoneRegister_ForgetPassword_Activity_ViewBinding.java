/*
 * Connects PhoneRegister_ForgetPassword_Activity's annotated fields to the inflated layout and
 * wires its two click handlers. The next button and the alternate registration link are required
 * views. Each is cast into its field and given a debounced listener that calls onClickBtnNext or
 * onClickUserGPRegister. The other four views are optional lookups that may leave their fields
 * null. unbind reverses all of this and may run only once.
 */
package com.veltevio.spirit.module.account.view.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.module.account.view.widget.GameInputView;

public class PhoneRegister_ForgetPassword_Activity_ViewBinding implements Unbinder {
  private PhoneRegister_ForgetPassword_Activity target;

  private View nextView;

  private View useGpRegisterView;

  public PhoneRegister_ForgetPassword_Activity_ViewBinding(
      final PhoneRegister_ForgetPassword_Activity target, View source) {
    this.target = target;

    View view;
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.activity_phone_register_title_bar, "field 'mTitleBar'", TitleBar.class);
    target.mPhoneNum = Utils.findOptionalViewAsType(source, R.id.activity_phone_register_phone_num, "field 'mPhoneNum'", GameInputView.class);
    target.mVerifiedCode = Utils.findOptionalViewAsType(source, R.id.activity_phone_register_verified_code, "field 'mVerifiedCode'", GameInputView.class);
    // findViewById followed by castView means this view must exist; if it were missing,
    // setOnClickListener would throw during binding.
    view = source.findViewById(R.id.activity_phone_register_btn_next);
    target.mBtnNext = Utils.castView(view, R.id.activity_phone_register_btn_next, "field 'mBtnNext'", TextView.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBtnNext();
      }
    });
    // Looked up optionally, so a layout without the tips view leaves mTips null.
    target.mTips = Utils.findOptionalViewAsType(source, R.id.activity_phone_register_tips, "field 'mTips'", TextView.class);
    view = source.findViewById(R.id.activity_use_gp_register);
    target.mUseGPRegister = Utils.castView(view, R.id.activity_use_gp_register, "field 'mUseGPRegister'", TextView.class);
    useGpRegisterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickUserGPRegister();
      }
    });
  }

  @Override
  public void unbind() {
    PhoneRegister_ForgetPassword_Activity target = this.target;
    // Guards against a second unbind, which would otherwise call setOnClickListener on views
    // already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mPhoneNum = null;
    target.mVerifiedCode = null;
    target.mBtnNext = null;
    target.mTips = null;
    target.mUseGPRegister = null;

    // The listeners are detached so the views no longer hold a reference back to the activity.
    nextView.setOnClickListener(null);
    nextView = null;
    useGpRegisterView.setOnClickListener(null);
    useGpRegisterView = null;
  }
}
