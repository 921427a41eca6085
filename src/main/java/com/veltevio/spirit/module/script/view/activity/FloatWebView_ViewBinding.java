/*
 * Sets FloatWebView's title bar and web view fields from the dialog's root view at bind time, and
 * nulls them in unbind. Both views are required, so a layout missing either id fails in the
 * constructor. unbind works once per binding and throws on a repeat call.
 */
package com.veltevio.spirit.module.script.view.activity;

import android.view.View;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.widget.statusview.CommonWebView;

public class FloatWebView_ViewBinding implements Unbinder {
  private FloatWebView target;

  public FloatWebView_ViewBinding(FloatWebView target, View source) {
    this.target = target;

    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", TitleBar.class);
    target.mCommonWebView = Utils.findRequiredViewAsType(source, R.id.view_web, "field 'mCommonWebView'", CommonWebView.class);
  }

  @Override
  public void unbind() {
    FloatWebView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mCommonWebView = null;
  }
}
