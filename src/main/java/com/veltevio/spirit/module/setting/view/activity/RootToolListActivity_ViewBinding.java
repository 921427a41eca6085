/*
 * Fills RootToolListActivity's title bar, pull list, pull layout and state layout fields from a
 * source view. Binding fails in the constructor if any id is absent or holds a view of another
 * type. unbind clears those fields and may run once; calling it again throws
 * IllegalStateException.
 */
package com.veltevio.spirit.module.setting.view.activity;

import android.view.View;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.pull.PullRecyclerView;
import com.veltevio.spirit.pull.PullLayout;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.spirit.view.titlebar.TitleBar;

public class RootToolListActivity_ViewBinding implements Unbinder {
  private RootToolListActivity target;

  public RootToolListActivity_ViewBinding(RootToolListActivity target, View source) {
    this.target = target;

    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.root_tool_list_title_bar, "field 'mTitleBar'", TitleBar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.root_tool_list_recycler_view, "field 'mRecyclerView'", PullRecyclerView.class);
    target.mPullView = Utils.findRequiredViewAsType(source, R.id.root_tool_list_pull_view, "field 'mPullView'", PullLayout.class);
    target.mStateLayout = Utils.findRequiredViewAsType(source, R.id.root_tool_list_state_layout, "field 'mStateLayout'", StateLayout.class);
  }

  @Override
  public void unbind() {
    RootToolListActivity target = this.target;
    // target is nulled before the fields, so a repeated call is caught here rather than clearing
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mRecyclerView = null;
    target.mPullView = null;
    target.mStateLayout = null;
  }
}
