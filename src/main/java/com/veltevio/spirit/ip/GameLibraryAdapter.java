/*
 * Creates holders for the game library list from the row's view type. Type 100 inflates the mode
 * row, and 101, the type every GameLibraryItem reports, inflates a game row. Any other type throws
 * IllegalStateException.
 */
package com.veltevio.spirit.ip;

import android.view.ViewGroup;

import com.veltevio.spirit.R;
import com.veltevio.spirit.bj.BaseRecyclerAdapter;
import com.veltevio.spirit.bj.BaseViewHolder;
import com.veltevio.spirit.bm.ListItem;
import com.veltevio.spirit.module.game.view.holder.GameLibraryHolder;
import com.veltevio.spirit.module.game.view.holder.GameLibraryModeHolder;

public class GameLibraryAdapter extends BaseRecyclerAdapter<ListItem, BaseViewHolder> {

    @Override
    protected BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        switch (viewType)
        {
            case 100:
                return new GameLibraryModeHolder(inflate(R.layout.item_game_mode, parent));
            case 101:
                return new GameLibraryHolder(inflate(R.layout.item_game_library, parent));
        }
        throw new IllegalStateException("invalid view type");
    }
}
