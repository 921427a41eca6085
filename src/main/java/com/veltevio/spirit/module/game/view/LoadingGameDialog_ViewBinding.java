/*
 * Butter Knife binding for LoadingGameDialog: the constructor finds the required animation view in
 * the source view and stores it in the dialog's field, and unbind clears that field.
 */
package com.veltevio.spirit.module.game.view;

import android.view.View;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;

public class LoadingGameDialog_ViewBinding implements Unbinder {
  private LoadingGameDialog target;

  public LoadingGameDialog_ViewBinding(LoadingGameDialog target, View source) {
    this.target = target;

    target.mAnimationView = Utils.findRequiredView(source, R.id.animation_View, "field 'mAnimationView'");
  }

  @Override
  public void unbind() {
    LoadingGameDialog target = this.target;
    // target doubles as the "still bound" flag, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAnimationView = null;
  }
}
