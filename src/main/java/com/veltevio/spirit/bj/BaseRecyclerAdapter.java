package com.veltevio.spirit.bj;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltevio.spirit.bm.ListItem;
import com.veltevio.spirit.core.MainHandler;
import com.veltevio.spirit.list.LoadMoreListener;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.widget.statusview.StatusView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter of ListItem rows loaded page by page through a LoadMoreListener.
 * <p>
 * Paging: page 0 is asked for when the adapter is put on a list (or when the listener is set
 * later); notifyListChanged asks for page 0 again. Each page comes back through its own
 * DataCallback, and every call of that callback replaces the rows it delivered before (for page 0:
 * the whole list). With load-more on, a page as long as the page size makes a footer row that asks
 * for the next page when it shows; with load-more off no page after 0 is asked for.
 * <p>
 * Extra rows: while the list is empty a StatusView (if set) fills it as one row, loading at first
 * and "no data" once page 0 came back empty. getItem gives null for these rows and the footer.
 * <p>
 * Subclasses build the holders of their own view types in createHolder.
 */
public abstract class BaseRecyclerAdapter<T extends ListItem, VH extends BaseViewHolder>
        extends RecyclerView.Adapter<BaseViewHolder> {

    public static final int VIEW_TYPE_STATUS = -100;
    public static final int VIEW_TYPE_LOAD_MORE = -101;
    public static final int DEFAULT_PAGE_SIZE = 20;

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseRecyclerAdapter adapter, View view, int position);
    }

    private final List<T> items = new ArrayList<>();

    private LoadMoreListener<T> loadMoreListener;
    private OnItemChildClickListener childClickListener;
    private StatusView statusView;
    private RecyclerView recyclerView;

    private boolean loadMoreEnabled = true;
    private int pageSize = DEFAULT_PAGE_SIZE;

    private int nextPage = 0;
    private boolean loading = false;
    private boolean hasMore = true;
    private boolean firstPageLoaded = false;
    // 每次从第0页重新加载加一，旧的后续页结果不再采用
    private int generation = 0;

    protected abstract VH createHolder(ViewGroup parent, int viewType);

    protected View inflate(int layoutId, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    public void setLoadMoreListener(LoadMoreListener<T> listener) {
        this.loadMoreListener = listener;
        if (recyclerView != null && !firstPageLoaded && !loading) {
            loadPage(0);
        }
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Rows are never selected here; the game lists turn selection off.
     */
    public void setSelectable(boolean selectable) {
    }

    public void setStatusView(StatusView statusView) {
        this.statusView = statusView;
        notifyDataSetChanged();
    }

    public void setOnChildClickListener(OnItemChildClickListener listener) {
        this.childClickListener = listener;
    }

    /**
     * The data row at the position, or null for the status row and the footer.
     */
    public T getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Draws the rows again from the data in hand.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Loads the list again from page 0; the rows in hand stay until page 0 comes back.
     */
    public void notifyListChanged() {
        generation++;
        loading = false;
        nextPage = 0;
        hasMore = true;
        loadPage(0);
    }

    private boolean showsStatusRow() {
        return statusView != null && items.isEmpty();
    }

    private boolean showsFooter() {
        return loadMoreEnabled && !items.isEmpty();
    }

    @Override
    public int getItemCount() {
        return items.size() + (showsStatusRow() ? 1 : 0) + (showsFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        if (item != null) {
            return item.getViewType();
        }
        return showsStatusRow() ? VIEW_TYPE_STATUS : VIEW_TYPE_LOAD_MORE;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_STATUS && statusView != null) {
            statusView.detach();
            View view = statusView.getView();
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new StatusHolder(view);
        }
        if (viewType == VIEW_TYPE_LOAD_MORE) {
            return new FooterHolder(parent);
        }
        VH holder = createHolder(parent, viewType);
        holder.setAdapter(this);
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        T item = getItem(position);
        if (item != null) {
            holder.bind(item);
            return;
        }
        if (holder instanceof StatusHolder) {
            statusView.setState(firstPageLoaded ? 2 : 1);
        } else if (holder instanceof FooterHolder) {
            ((FooterHolder) holder).show(hasMore);
            if (hasMore && !loading) {
                // 不能在绑定中修改数据，放到下一轮
                final int page = nextPage;
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!loading && hasMore && nextPage == page) {
                            loadPage(page);
                        }
                    }
                });
            }
        }
    }

    void dispatchChildClick(View view, int position) {
        if (childClickListener != null) {
            childClickListener.onItemChildClick(this, view, position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        if (loadMoreListener != null && !firstPageLoaded && !loading) {
            loadPage(0);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    private void loadPage(final int page) {
        if (loadMoreListener == null || loading || (page > 0 && !loadMoreEnabled)) {
            return;
        }
        loading = true;
        final int requestGeneration = generation;
        final int start = page == 0 ? 0 : items.size();
        loadMoreListener.onLoadMore(page, pageSize, new DataCallback<T>() {
            // 本回调上次交付的行数
            private int delivered = 0;

            @Override
            public void onDataLoaded(final List<T> data) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    MainHandler.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onDataLoaded(data);
                        }
                    });
                    return;
                }
                if (page > 0 && requestGeneration != generation) {
                    return;
                }
                List<T> rows = data != null ? data : new ArrayList<T>();
                if (page == 0) {
                    items.clear();
                    items.addAll(rows);
                } else {
                    int from = Math.min(start, items.size());
                    int to = Math.min(from + delivered, items.size());
                    items.subList(from, to).clear();
                    items.addAll(from, rows);
                }
                delivered = rows.size();
                if (requestGeneration == generation) {
                    loading = false;
                    nextPage = page + 1;
                    hasMore = loadMoreEnabled && rows.size() >= pageSize;
                }
                firstPageLoaded = true;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Row that shows the StatusView while the list is empty.
     */
    static class StatusHolder extends BaseViewHolder<Object> {
        StatusHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Last row: "loading more" while more pages may come, "no more" after the last one.
     */
    static class FooterHolder extends BaseViewHolder<Object> {
        private final TextView text;

        FooterHolder(ViewGroup parent) {
            super(new TextView(parent.getContext()));
            text = (TextView) itemView;
            int padding = ScreenUtils.dp2px(parent.getContext(), 12.0F);
            text.setPadding(padding, padding, padding, padding);
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void show(boolean more) {
            text.setText(more ? "加载中…" : "没有更多了");
        }
    }
}
