/*
 * Binds GameLibraryModeHolder's mode text view and routes its clicks to onClickMode, both through
 * the one R.id.mode view. unbind nulls the field and removes the listener, and it may be called
 * only once.
 */
package com.veltevio.spirit.module.game.view.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class GameLibraryModeHolder_ViewBinding implements Unbinder {
  private GameLibraryModeHolder target;

  private View modeView;

  public GameLibraryModeHolder_ViewBinding(final GameLibraryModeHolder target, View source) {
    this.target = target;

    View view;
    // One view serves both the field and the click, so it is found once and then cast to TextView.
    // castView fails if the view there is of another type.
    view = Utils.findRequiredView(source, R.id.mode, "field 'mMode' and method 'onClickMode'");
    target.mMode = Utils.castView(view, R.id.mode, "field 'mMode'", TextView.class);
    modeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMode();
      }
    });
  }

  @Override
  public void unbind() {
    GameLibraryModeHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMode = null;

    modeView.setOnClickListener(null);
    modeView = null;
  }
}
