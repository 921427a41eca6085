package com.veltevio.spirit.bm;

/**
 * A row of a BaseRecyclerAdapter list. The view type picks the row's holder; the flags say what
 * the list may do with the row.
 */
public abstract class ListItem {

    public abstract int getViewType();

    /**
     * True when the row can be selected in a selectable list.
     */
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
