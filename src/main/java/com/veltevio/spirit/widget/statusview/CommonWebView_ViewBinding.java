/*
 * Fills and clears the two view fields of CommonWebView, and ButterKnife.bind finds it by its
 * name: the constructor looks up progress_bar and root, and unbind sets both to null, throwing
 * IllegalStateException on a second call.
 */
package com.veltevio.spirit.widget.statusview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;

public class CommonWebView_ViewBinding implements Unbinder {
  private CommonWebView target;

  public CommonWebView_ViewBinding(CommonWebView target, View source) {
    this.target = target;

    // Optional lookups give null instead of throwing when an id is missing.
    target.mProgressBar = Utils.findOptionalViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mRoot = Utils.findOptionalViewAsType(source, R.id.root, "field 'mRoot'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    CommonWebView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mRoot = null;
  }
}
