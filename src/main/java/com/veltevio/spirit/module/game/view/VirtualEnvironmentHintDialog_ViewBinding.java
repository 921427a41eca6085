/*
 * Butter Knife binding for VirtualEnvironmentHintDialog: the constructor finds four required
 * TextViews by id and stores them in the dialog's fields, and unbind nulls all four.
 */
package com.veltevio.spirit.module.game.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;

public class VirtualEnvironmentHintDialog_ViewBinding implements Unbinder {
  private VirtualEnvironmentHintDialog target;

  public VirtualEnvironmentHintDialog_ViewBinding(VirtualEnvironmentHintDialog target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at bind time if the id is absent or the view is not a TextView,
    // and its message names the field.
    target.mContentUpper = Utils.findRequiredViewAsType(source, R.id.common_dialog_content, "field 'mContentUpper'", TextView.class);
    target.mContentBottom = Utils.findRequiredViewAsType(source, R.id.text_hint_bottom, "field 'mContentBottom'", TextView.class);
    target.mButtonDoNotPromptAgain = Utils.findRequiredViewAsType(source, R.id.common_dialog_btn_neg, "field 'mButtonDoNotPromptAgain'", TextView.class);
    target.mButtonIKnow = Utils.findRequiredViewAsType(source, R.id.common_dialog_btn_pos, "field 'mButtonIKnow'", TextView.class);
  }

  @Override
  public void unbind() {
    VirtualEnvironmentHintDialog target = this.target;
    // A null target means unbind already ran, so a repeated call throws instead of silently
    // passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentUpper = null;
    target.mContentBottom = null;
    target.mButtonDoNotPromptAgain = null;
    target.mButtonIKnow = null;
  }
}
