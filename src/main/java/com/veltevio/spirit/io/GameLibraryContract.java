package com.veltevio.spirit.io;

import android.content.Context;
import android.content.Intent;

import com.veltevio.spirit.bj.DataCallback;
import com.veltevio.spirit.bm.ListItem;

/**
 * Contract for the game library screen. The presenter reports changes through View and hands
 * loaded rows back through a callback.
 */
public interface GameLibraryContract {

    interface View
    {
        Context getContext();
        void notifyDataChanged();
        void notifyModeChanged();
        void notifyRepositoryChanged();
    }

    interface Presenter {
        void onCreate(Intent intent);
        void loadItems(int pageIndex, int pageSize, DataCallback<ListItem> callback);
        void saveScriptMode();
        void onDestroy();
    }
}
