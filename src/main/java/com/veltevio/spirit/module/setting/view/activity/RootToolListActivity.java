/*
 * Shows a pull-to-refresh list of tools fetched page by page through ToolRequests, with a
 * StateLayout covering the list while it loads, is empty or has failed. The pull callbacks set one
 * of two flags, isRefreshing or isLoadingMore, and call loadData with an offset. The request's
 * callback, or the immediate branch when it cannot be sent, reads those flags. It either shows a
 * full-screen state or closes the active pull indicator. showList then creates the ToolAdapter,
 * replaces its data on refresh or appends on load-more, and clears both flags. Tapping a failed,
 * empty or offline state reloads from offset 0.
 */
package com.veltevio.spirit.module.setting.view.activity;

import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltevio.spirit.R;
import com.veltevio.spirit.adapter.ToolAdapter;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.pull.PullCallback;
import com.veltevio.spirit.pull.PullLayout;
import com.veltevio.spirit.pull.PullRecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import com.veltevio.spirit.tools.ToolRequests;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.util.ToastUtils;

import java.util.List;

public class RootToolListActivity extends LoadingActivity implements View.OnClickListener, PullCallback {

    @BindView(R.id.root_tool_list_title_bar)
    TitleBar mTitleBar;
    @BindView(R.id.root_tool_list_recycler_view)
    PullRecyclerView mRecyclerView;
    @BindView(R.id.root_tool_list_pull_view)
    PullLayout mPullView;
    @BindView(R.id.root_tool_list_state_layout)
    StateLayout mStateLayout;

    /**
     * Created by the first non-empty page; its item count is the load-more offset.
     */
    private ToolAdapter adapter;
    /**
     * At most one of these flags is true, set by onRefresh or onLoadMore. The result handlers read
     * them to decide where the outcome is shown.
     */
    private boolean isRefreshing = false;
    private boolean isLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_tool_list);
        ButterKnife.bind(this);
        initViews();
        // The first page loads from offset 0 with both flags false, so its result goes to the
        // StateLayout.
        loadData(0);
    }

    private void initViews() {
        if (mStateLayout != null) {
            mStateLayout.showLoading();
            mStateLayout.setOnStateChangeListener(new StateLayout.OnStateChangeListener() {
                @Override
                public void onStateChanged(StateLayout.State state) {
                    // Only the three tap-to-retry states reload; other state changes are ignored.
                    switch (state) {
                        case CLICK_NO_DATA:
                        case CLICK_NO_NET:
                        case CLICK_REQUEST_FAILED:
                            if (mStateLayout != null) {
                                mStateLayout.showLoading();
                            }
                            loadData(0);
                            break;
                    }
                }
            });
        }

        if (mTitleBar != null) {
            mTitleBar.setTitle(getString(R.string.root_tool_list_title));
            mTitleBar.setLeftImage(R.drawable.common_icon_title_bar_back, this);
        }

        if (mPullView != null) {
            mPullView.setPullCallback(this);
        }

        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        }
    }

    private void loadData(int offset) {
        // A false return means the request could not be sent
        if (!ToolRequests.requestTools(1, offset, new FeedbackCallback() {
            @Override
            public void onSuccess(NetResult result) {
                if (result == null || result.data == null) {
                    onFailure(result);
                    return;
                }
                List<BannerProto.TaskItem> list = ((BannerProto.ToolListResponse) result.data).getToolList();

                showList(list);
            }

            @Override
            public void onFailure(NetResult result) {
                // With nothing shown and no load-more running, a failure replaces the screen with
                // the failed state. Otherwise the list stays, the active pull indicator closes and
                // a no-network toast shows. A failed load-more also marks the footer as having no
                // more data.
                if (!isLoadingMore && (adapter == null || adapter.getItemCount() == 0)) {
                    if (mStateLayout != null) {
                        mStateLayout.showRequestFailed();
                    }
                } else {
                    if (mPullView != null) {
                        if (isRefreshing) {
                            isRefreshing = false;
                            mPullView.finishRefresh();
                        }

                        if (isLoadingMore) {
                            isLoadingMore = false;
                            mPullView.finishLoadMore();
                            mPullView.finishLoadMoreWithNoData();
                        }
                    }
                    ToastUtils.showToast(R.string.common_no_net);
                }
            }

            @Override
            public void onProgress(int currentStep, int totalStep) {

            }
        })) {
            // Same split as onFailure, except that a first load which could not be sent shows the
            // no-network state.
            if (!isLoadingMore && (adapter == null || adapter.getItemCount() == 0)) {
                if (mStateLayout != null) {
                    mStateLayout.showNoNet();
                }
            } else {
                if (mPullView != null) {
                    if (isRefreshing) {
                        isRefreshing = false;
                        mPullView.finishRefresh();
                    }

                    if (isLoadingMore) {
                        isLoadingMore = false;
                        mPullView.finishLoadMore();
                        mPullView.finishLoadMoreWithNoData();
                    }
                }
                ToastUtils.showToast(R.string.common_no_net);
            }
        }
    }

    private void showList(List<BannerProto.TaskItem> list) {
        // On a first load a non-empty page hides the state overlay; on a pull it closes whichever
        // indicator is active.
        if (list != null && list.size() > 0) {
            if (!isLoadingMore && !isRefreshing) {
                if (mStateLayout != null) {
                    mStateLayout.showNone();
                }
            } else {
                if (isLoadingMore && mPullView != null) {
                    mPullView.finishLoadMore();
                }

                if (isRefreshing && mPullView != null) {
                    mPullView.finishRefresh();
                }
            }

            // The first non-empty page creates the adapter whatever the flags say. Later pages
            // replace the data on refresh, scrolling back to the top, or append on load-more. With
            // neither flag set and an adapter present, the data is left as is.
            if (this.adapter == null) {
                this.adapter = new ToolAdapter(this, list);
                mRecyclerView.setAdapter(adapter);
            } else {
                if (this.isRefreshing) {
                    this.adapter.setData(list);
                    if (mRecyclerView != null) {
                        mRecyclerView.scrollToPosition(0);
                    }
                }

                if (this.isLoadingMore) {
                    this.adapter.addData(list);
                }
            }

            // Both flags are cleared only after the adapter branch above has read them.
            this.isRefreshing = false;
            this.isLoadingMore = false;

        } else {
            // On a first load an empty page shows the no-data state. On load-more the footer is
            // marked exhausted, and on refresh the header resets while the current items stay.
            if (!isLoadingMore && !isRefreshing) {
                if (mStateLayout != null) {
                    mStateLayout.showNoData();
                }
            } else {
                if (isLoadingMore) {
                    isLoadingMore = false;
                    mPullView.finishLoadMoreWithNoData();
                }

                if (isRefreshing) {
                    isRefreshing = false;
                    mPullView.resetRefresh();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_img:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh(PullLayout view) {
        // Refresh loads from offset 0, and showList then replaces the adapter's data.
        this.isRefreshing = true;
        this.isLoadingMore = false;
        loadData(0);
    }

    @Override
    public void onLoadMore(PullLayout view) {
        this.isRefreshing = false;
        this.isLoadingMore = true;
        // The offset is the number of items already shown; for example, 20 loaded items request
        // from offset 20.
        loadData(adapter == null ? 0 : adapter.getItemCount());
    }
}
