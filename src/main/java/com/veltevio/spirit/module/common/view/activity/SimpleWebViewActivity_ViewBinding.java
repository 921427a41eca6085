/*
 * Binds SimpleWebViewActivity's title bar and web view fields from the source view through
 * ButterKnife, which throws if either id is missing or has the wrong type. unbind nulls both
 * fields and throws if it is called a second time.
 */
package com.veltevio.spirit.module.common.view.activity;

import android.view.View;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.widget.statusview.CommonWebView;

public class SimpleWebViewActivity_ViewBinding implements Unbinder {
  private SimpleWebViewActivity target;

  public SimpleWebViewActivity_ViewBinding(SimpleWebViewActivity target, View source) {
    this.target = target;

    target.mActionBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mActionBar'", TitleBar.class);
    target.mCommonWebView = Utils.findRequiredViewAsType(source, R.id.view_web, "field 'mCommonWebView'", CommonWebView.class);
  }

  @Override
  public void unbind() {
    SimpleWebViewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail the null check.
    this.target = null;

    target.mActionBar = null;
    target.mCommonWebView = null;
  }
}
