/*
 * Assigns ScriptLogActivity's title bar, log text view and state layout from the source view by
 * resource id, and clears those fields again on unbind.
 */
package com.veltevio.spirit.module.setting.view.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.spirit.view.titlebar.TitleBar;

public class ScriptLogActivity_ViewBinding implements Unbinder {
  private ScriptLogActivity target;

  public ScriptLogActivity_ViewBinding(ScriptLogActivity target, View source) {
    this.target = target;

    // Optional lookups leave a field null instead of failing when its id is absent from the
    // layout.
    target.mTitleBar = Utils.findOptionalViewAsType(source, R.id.script_log_title_bar, "field 'mTitleBar'", TitleBar.class);
    target.mContent = Utils.findOptionalViewAsType(source, R.id.script_log_content, "field 'mContent'", TextView.class);
    target.mStateLayout = Utils.findOptionalViewAsType(source, R.id.script_log_state_layout, "field 'mStateLayout'", StateLayout.class);
  }

  @Override
  public void unbind() {
    ScriptLogActivity target = this.target;
    // target is nulled after the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mContent = null;
    target.mStateLayout = null;
  }
}
