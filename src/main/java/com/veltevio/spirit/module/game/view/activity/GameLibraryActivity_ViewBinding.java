/*
 * Butter Knife binding for GameLibraryActivity. The constructor resolves five required views into
 * the activity's fields and wires two click targets through debouncing listeners: the banner text
 * calls onClickBottomText and the close icon calls onClickCloseTips. It keeps references to those
 * two clickable views so that unbind can detach their listeners after nulling the fields. A null
 * target marks the binding as cleared, and a second unbind throws.
 */
package com.veltevio.spirit.module.game.view.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.veltevio.spirit.R;
import android.support.v7.widget.RecyclerView;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;
import com.veltevio.spirit.rounded.RoundedFrameLayout;
import com.veltevio.spirit.view.titlebar.TitleBar;

public class GameLibraryActivity_ViewBinding implements Unbinder {
  private GameLibraryActivity target;

  private View gameTextRunScriptFailView;

  private View closeTipsView;

  public GameLibraryActivity_ViewBinding(final GameLibraryActivity target, View source) {
    this.target = target;

    View view;
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.tb_game_library, "field 'mTitleBar'", TitleBar.class);
    target.mRoundedFrameLayout = Utils.findRequiredViewAsType(source, R.id.rounded_linear_layout, "field 'mRoundedFrameLayout'", RoundedFrameLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    // The banner text is looked up once and serves as both a field and a click target. castView
    // then checks that it is a TextView.
    view = Utils.findRequiredView(source, R.id.game_text_run_script_fail, "field 'mGameTextRunScriptFail' and method 'onClickBottomText'");
    target.mGameTextRunScriptFail = Utils.castView(view, R.id.game_text_run_script_fail, "field 'mGameTextRunScriptFail'", TextView.class);
    gameTextRunScriptFailView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap calls the
    // handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBottomText();
      }
    });
    target.mGameLayoutScriptFail = Utils.findRequiredViewAsType(source, R.id.game_layout_run_script_fail, "field 'mGameLayoutScriptFail'", RelativeLayout.class);
    // The close icon has no field; only its view is kept, so that unbind can clear its listener.
    view = Utils.findRequiredView(source, R.id.icon_close_tips, "method 'onClickCloseTips'");
    closeTipsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCloseTips();
      }
    });
  }

  @Override
  public void unbind() {
    GameLibraryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mRoundedFrameLayout = null;
    target.mRecyclerView = null;
    target.mGameTextRunScriptFail = null;
    target.mGameLayoutScriptFail = null;

    // The anonymous listeners capture target, so clearing them stops the views from keeping the
    // activity reachable.
    gameTextRunScriptFailView.setOnClickListener(null);
    gameTextRunScriptFailView = null;
    closeTipsView.setOnClickListener(null);
    closeTipsView = null;
  }
}
