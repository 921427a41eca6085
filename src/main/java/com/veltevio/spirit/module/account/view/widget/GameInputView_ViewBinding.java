/*
 * Wires a GameInputView to its layout with ButterKnife. The constructor looks up the clear-text
 * button, right text, edit field and arrow in the source view and stores them in the target's
 * fields. It also routes clicks on the button and the arrow to the target's handlers. unbind
 * undoes this, and must run at most once per binding.
 */
package com.veltevio.spirit.module.account.view.widget;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.veltevio.spirit.R;
import butterknife.internal.Utils;

public class GameInputView_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null here marks the binding as already cleared.
   */
  private GameInputView target;

  /**
   * Kept so unbind can detach the click listener from the clear-text button.
   */
  private View viewBtnClearText;

  private View viewArrow;

  public GameInputView_ViewBinding(GameInputView target, View source) {
    this.target = target;

    View view;
    // The description string is used only in the error ButterKnife raises when this id is missing
    // from source.
    view = Utils.findRequiredView(source, R.id.widget_game_input_btn_clear_text, "field 'mBtnClearText' and method 'onClickClearText'");
    target.mBtnClearText = Utils.castView(view, R.id.widget_game_input_btn_clear_text, "field 'mBtnClearText'", ImageView.class);
    viewBtnClearText = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap does not
    // call onClickClearText twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickClearText();
      }
    });
    target.mRightText = Utils.findRequiredViewAsType(source, R.id.widget_game_input_right_text, "field 'mRightText'", TextView.class);
    target.mEditText = Utils.findRequiredViewAsType(source, R.id.widget_game_input_edit, "field 'mEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.widget_game_input_arrow, "field 'mArrow' and method 'onClickedArrow'");
    target.mArrow = Utils.castView(view, R.id.widget_game_input_arrow, "field 'mArrow'", ImageView.class);
    viewArrow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickedArrow();
      }
    });
  }

  @Override
  public void unbind() {
    GameInputView target = this.target;
    // A second call fails fast instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnClearText = null;
    target.mRightText = null;
    target.mEditText = null;
    target.mArrow = null;

    viewBtnClearText.setOnClickListener(null);
    viewBtnClearText = null;
    viewArrow.setOnClickListener(null);
    viewArrow = null;
  }
}
