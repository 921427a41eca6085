/*
 * Shows a tips row whose only content is the item's title, placed into tv_game_tips through the
 * base class's setText helper. It registers no click handling.
 */
package com.veltevio.spirit.module.game.view.holder;

import android.view.View;

import com.veltevio.spirit.R;
import com.veltevio.spirit.bj.BaseViewHolder;
import com.veltevio.spirit.ir.GameListItem;

// 游戏Tips
public class GameTipsHolder extends BaseViewHolder<GameListItem> {
    public GameTipsHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(GameListItem o) {
        super.bind(o);
        setText(R.id.tv_game_tips, o.getTitle());
    }
}
