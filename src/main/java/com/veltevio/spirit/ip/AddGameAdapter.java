/*
 * Builds the holder for each add-game row from its view type, inflating one layout per type. Types
 * 1, 2 and 3 match the rows GameListItem yields: added games, games not yet added, and title rows.
 */
package com.veltevio.spirit.ip;

import android.view.ViewGroup;

import com.veltevio.spirit.R;
import com.veltevio.spirit.bj.BaseRecyclerAdapter;
import com.veltevio.spirit.bj.BaseViewHolder;
import com.veltevio.spirit.ir.GameListItem;
import com.veltevio.spirit.module.game.view.holder.GameAddHolder;
import com.veltevio.spirit.module.game.view.holder.GameItemHolder;
import com.veltevio.spirit.module.game.view.holder.GameTipsHolder;

public class AddGameAdapter extends BaseRecyclerAdapter<GameListItem, BaseViewHolder> {
    @Override
    protected BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new GameItemHolder(inflate(R.layout.item_added_game, parent));
            case 2:
                return new GameAddHolder(inflate(R.layout.item_no_added_game, parent));
            case 3:
                return new GameTipsHolder(inflate(R.layout.item_game_tips, parent));
        }
        // Any other view type fails fast here instead of producing a holder.
        throw new IllegalArgumentException("invail view type");
    }
}
