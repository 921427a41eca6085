/*
 * A game library row holding a game and an icon index. It is selectable but neither deletable nor
 * expandable. Its chained setters return the same instance, so a row can be built in one
 * expression.
 */
package com.veltevio.spirit.ir;

import com.veltevio.spirit.bm.ListItem;
import com.veltevio.spirit.bo.GameInfo;

public class GameLibraryItem extends ListItem {
    public GameInfo game;
    public int iconIndex = 0;
    /**
     * Shared static rows with no game set; every caller that uses footer or placeholder gets the
     * same object.
     */
    public static GameLibraryItem footer = new GameLibraryItem();
    public static GameLibraryItem placeholder = new GameLibraryItem();

    public GameInfo getGame() {
        return game;
    }

    public GameLibraryItem setGame(GameInfo game) {
        this.game = game;
        return this;
    }

    public GameLibraryItem setIconIndex(int index) {
        this.iconIndex = index;
        return this;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public int getViewType() {
        return 101;
    }
}
