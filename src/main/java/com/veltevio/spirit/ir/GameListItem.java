/*
 * A row of the add-game list that is either a title or a game. The title constructor leaves the
 * game null and fixes view type 3. The game constructor leaves the title null and takes the
 * caller's type, which AddGamePresenter sets to 1 or 2.
 */
package com.veltevio.spirit.ir;

import com.veltevio.spirit.bm.ListItem;
import com.veltevio.spirit.bo.GameInfo;

public class GameListItem extends ListItem {
    private GameInfo game;
    private int viewType;
    private String title;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public GameListItem(String title)
    {
        this.title = title;
        viewType = 3;
    }

    public GameListItem(GameInfo info, int type) {
        game = info;
        viewType = type;
    }

    public GameInfo getGame() {
        return game;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return true;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }
}
