/*
 * Connects RecommendTaskView's annotated fields to views found in a source view, and routes clicks
 * on the get and close buttons to onViewClicked. Every lookup is required, so a layout lacking one
 * of these ids, or holding a view of another type, fails in the constructor. The two button views
 * are kept so unbind can detach their listeners. unbind may run once; a second call throws
 * IllegalStateException.
 */
package com.veltevio.spirit.module.script.view.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;
import com.veltevio.spirit.view.titlebar.CircleImageView;

public class RecommendTaskView_ViewBinding implements Unbinder {
  private RecommendTaskView target;

  /**
   * Kept only so unbind can remove its click listener, like closeBtnView below.
   */
  private View getBtnView;

  private View closeBtnView;

  public RecommendTaskView_ViewBinding(RecommendTaskView target, View source) {
    this.target = target;

    target.mRecommendTaskTips1 = Utils.findRequiredViewAsType(source, R.id.recommend_task_tips1, "field 'mRecommendTaskTips1'", TextView.class);
    target.mRecommendTaskTips2 = Utils.findRequiredViewAsType(source, R.id.recommend_task_tips2, "field 'mRecommendTaskTips2'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.recommend_task_get_btn, "field 'mRecommendTaskGetBtn' and method 'onViewClicked'");
    target.mRecommendTaskGetBtn = Utils.castView(view, R.id.recommend_task_get_btn, "field 'mRecommendTaskGetBtn'", TextView.class);
    getBtnView = view;
    // DebouncingOnClickListener drops clicks in quick succession, so a double tap delivers one
    // onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.recommend_task_close_btn, "field 'mRecommendTaskCloseBtn' and method 'onViewClicked'");
    target.mRecommendTaskCloseBtn = Utils.castView(view, R.id.recommend_task_close_btn, "field 'mRecommendTaskCloseBtn'", ImageView.class);
    closeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.mRecommendTaskIcon = Utils.findRequiredViewAsType(source, R.id.recommend_task_icon, "field 'mRecommendTaskIcon'", CircleImageView.class);
  }

  @Override
  public void unbind() {
    RecommendTaskView target = this.target;
    // target is cleared before anything else, so a repeated unbind is caught by this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // With these fields null, the null checks in setData skip every view update.
    target.mRecommendTaskTips1 = null;
    target.mRecommendTaskTips2 = null;
    target.mRecommendTaskGetBtn = null;
    target.mRecommendTaskCloseBtn = null;
    target.mRecommendTaskIcon = null;

    getBtnView.setOnClickListener(null);
    getBtnView = null;
    closeBtnView.setOnClickListener(null);
    closeBtnView = null;
  }
}
