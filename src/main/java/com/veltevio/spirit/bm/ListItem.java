package com.veltevio.spirit.bm;

/**
 * A row of a BaseRecyclerAdapter list. The view type picks the row's holder; the flags are
 * overridden by the game rows and read by no list.
 */
public abstract class ListItem {

    public abstract int getViewType();

    public boolean isSelectable() {
        return false;
    }

    public boolean isDeletable() {
        return false;
    }

    public boolean isExpandable() {
        return false;
    }
}
