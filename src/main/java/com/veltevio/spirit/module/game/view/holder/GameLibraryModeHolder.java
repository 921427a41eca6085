/*
 * Shows the engine-mode row. On each bind it puts the switch icon at the right of the mode text
 * and picks a label from EngineMode.getMode(). The GameModeItem's own data is not read, so the
 * label reflects global engine state and only changes when the row is bound again. The binding
 * class routes the mode view's click to onClickMode, which toggles entry 110003 on DialogManager's
 * controller.
 */
package com.veltevio.spirit.module.game.view.holder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltevio.spirit.R;
import com.veltevio.spirit.bj.BaseViewHolder;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.ir.GameModeItem;

/**
 * Row showing the current engine mode with a switch icon; a click only opens or closes the
 * engine-mode popup and does not change the mode here.
 */
public class GameLibraryModeHolder extends BaseViewHolder<GameModeItem> {

    @BindView(R.id.mode)
    TextView mMode;

    public GameLibraryModeHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(GameModeItem o) {
        super.bind(o);

        // A fresh drawable is fetched on every bind, and setCompoundDrawablesWithIntrinsicBounds
        // places it in the right slot at its own size.
        Drawable drawable = itemView.getContext().getResources().getDrawable(R.drawable.icon_switch);
        mMode.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        switch (EngineMode.getMode()) {
            case IN_GAME:
                mMode.setText(R.string.in_game);
                break;
            case SHELL_SERVER:
                mMode.setText(R.string.shell_server);
                break;
            case HYBRID:
                mMode.setText(R.string.hybrid);
                break;
            // Any mode other than the three listed falls back to the generic mode label.
            default: {
                mMode.setText(R.string.mode);
                break;
            }

        }
    }

    @OnClick(R.id.mode)
    public void onClickMode() {
        DialogManager.getInstance().getController().toggle(110003);
    }
}
