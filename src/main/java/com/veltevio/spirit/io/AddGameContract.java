/*
 * Pairs a view that displays a list of game rows with a presenter that loads them, adds and
 * removes rows, and announces edits.
 */
package com.veltevio.spirit.io;

import com.veltevio.spirit.ir.GameListItem;

import java.util.List;

public interface AddGameContract {

    interface View
    {
        void showGames(List<GameListItem> data);
    }

    interface Presenter {
        void loadGames(int pageIndex);
        void addGame(GameListItem item);
        void removeGame(GameListItem item);
        void notifyListChanged();
    }
}
