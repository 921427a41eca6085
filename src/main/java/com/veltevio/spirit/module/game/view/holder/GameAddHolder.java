/*
 * Shows one game in the add-game list with its icon as image content and its name, and passes the
 * add button's id to BaseViewHolder's setOnClickListener so the base class can handle its taps.
 */
package com.veltevio.spirit.module.game.view.holder;

import android.view.View;

import com.veltevio.spirit.R;
import com.veltevio.spirit.bj.BaseViewHolder;
import com.veltevio.spirit.bo.GameInfo;
import com.veltevio.spirit.ir.GameListItem;
import com.veltevio.spirit.view.IconView;

public class GameAddHolder extends BaseViewHolder<GameListItem> {

    private IconView iconView;

    public GameAddHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon_game);
        setOnClickListener(R.id.text_add);
    }

    @Override
    public void bind(GameListItem o) {
        super.bind(o);
        // bind needs getGame() to be non-null, since the icon and name are read from it with no
        // check.
        GameInfo game = o.getGame();
        iconView.setImageDrawable(game.getIcon());
        setText(R.id.text_game_name, game.name);
    }
}
