/*
 * Links GameLibraryHolder's annotated fields and click method to views under the source view when
 * ButterKnife.bind is called with that holder. The constructor looks up each required view by id
 * and attaches the debounced click to the root. unbind clears the fields and that listener, and it
 * can run only once per binding.
 */
package com.veltevio.spirit.module.game.view.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;
import com.veltevio.spirit.view.IconView;

public class GameLibraryHolder_ViewBinding implements Unbinder {
  private GameLibraryHolder target;

  private View rootView;

  public GameLibraryHolder_ViewBinding(final GameLibraryHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if root_game is absent from the layout, and the quoted text names the
    // field and method in that error.
    view = Utils.findRequiredView(source, R.id.root_game, "field 'mRootView' and method 'onClickRoot'");
    target.mRootView = view;
    rootView = view;
    // DebouncingOnClickListener ignores a click that arrives while an earlier click is still
    // pending, which keeps a quick double tap from routing twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRoot();
      }
    });
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.image_game_icon, "field 'mIcon'", IconView.class);
    target.mTextName = Utils.findRequiredViewAsType(source, R.id.text_app_name, "field 'mTextName'", TextView.class);
  }

  @Override
  public void unbind() {
    GameLibraryHolder target = this.target;
    // A second unbind finds target already null and throws, rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mIcon = null;
    target.mTextName = null;

    rootView.setOnClickListener(null);
    rootView = null;
  }
}
