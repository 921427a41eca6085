/*
 * Lists font library products fetched 15 at a time through ScriptRequests, with pull-up loading
 * and a StateLayout for loading, empty and failed screens. Pull-down refresh does nothing. It also
 * keeps the locally recorded OrcLib list. After each successful page, every recorded library file
 * is checked on disk, and entries whose file is absent or whose MD5 differs are removed. A
 * VersionHolder event, handled on the main thread, upserts a library, reloads the list and asks
 * the adapter to redraw. The activity registers with EventBus in onCreate and unregisters in
 * onDestroy.
 */
package com.veltevio.spirit.module.setting.view.activity;

import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltevio.spirit.R;
import com.veltevio.spirit.adapter.FontAdapter;
import com.veltevio.spirit.base.LoadingActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.orclib.OrcLib;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.proto.ResponseMessages;
import com.veltevio.spirit.pull.PullCallback;
import com.veltevio.spirit.pull.PullLayout;
import com.veltevio.spirit.pull.PullRecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import com.veltevio.spirit.script.ScriptRequests;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.util.FileUtils;
import com.veltevio.spirit.util.HashUtils;
import com.veltevio.spirit.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScriptFontActivity extends LoadingActivity implements View.OnClickListener, PullCallback {

    @BindView(R.id.script_font_title_bar)
    TitleBar mTitleBar;
    @BindView(R.id.script_font_recycler_view)
    PullRecyclerView mRecyclerView;
    @BindView(R.id.script_font_pull_view)
    PullLayout mPullView;
    @BindView(R.id.script_font_state_layout)
    StateLayout mStateLayout;
    /**
     * True from onLoadMore until its result is handled. It decides whether a result goes to the
     * StateLayout or to the list footer.
     */
    private boolean isLoadingMore = false;
    private FontAdapter adapter;
    /**
     * Recorded libraries from OrcLib.loadLibList. The list is reloaded on each VersionHolder event
     * and checked against disk after each page.
     */
    private ArrayList<OrcLib> fontList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_font);
        ButterKnife.bind(this);
        // Paired with the unregister in onDestroy, so onScriptOcrEvent receives events only while
        // the activity exists.
        EventBus.getDefault().register(this);
        // fontList is loaded before the first request, so verifyFontFiles has a list to walk when
        // the page arrives.
        loadFontList();
        initViews();
        loadData(0);
    }

    private void loadFontList() {
        fontList = OrcLib.loadLibList();
    }

    private void initViews() {
        if (mTitleBar != null) {
            mTitleBar.setTitle(R.string.setting_script_font);
            mTitleBar.setLeftImage(R.drawable.common_icon_title_bar_back, this);
        }

        if (mStateLayout != null) {
            mStateLayout.showLoading();
            mStateLayout.setOnStateChangeListener(new StateLayout.OnStateChangeListener() {
                @Override
                public void onStateChanged(StateLayout.State state) {
                    // Tapping the no-data state does not retry; only the no-network and failed
                    // states reload from offset 0.
                    switch (state) {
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

        if (mPullView != null) {
            mPullView.setPullCallback(this);
            // Refresh is never acted on here, because onRefresh is empty.
            mPullView.resetRefresh();
        }

        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        }
    }

    private void loadData(int offset) {
        // A false return means the request could not be sent
        if (!ScriptRequests.requestFonts(offset, 15, new FeedbackCallback() {
            @Override
            public void onSuccess(NetResult result) {
                if (result == null || result.data == null) {
                    onFailure(result);
                    return;
                }
                ResponseMessages.ProductPage productPage = ((ResponseMessages.ScriptInfoResponse) result.data).getProductPage();
                // A total count below one page means there is nothing more to load, so the footer
                // is closed and marked exhausted before the list is shown. For example, a
                // totalCount of 9 stops further loads.
                if (productPage.getTotalCount() < 15) {
                    if (mPullView != null) {
                        mPullView.finishLoadMore();
                        mPullView.finishLoadMoreWithNoData();
                    }
                }

                showList(productPage.getProductList());

                // Runs on every successful page, including empty ones, after the list is shown.
                verifyFontFiles();
            }

            @Override
            public void onFailure(NetResult result) {
                // A failed first load shows the failed state; a failed load-more keeps the list.
                if (!isLoadingMore) {
                    if (mStateLayout != null) {
                        mStateLayout.showRequestFailed();
                    }
                } else {
                    endFailedLoadMore();
                }
            }

            @Override
            public void onProgress(int currentStep, int totalStep) {

            }
        })) {
            // A first load whose request could not be sent shows the no-network state.
            if (!isLoadingMore) {
                if (mStateLayout != null) {
                    mStateLayout.showNoNet();
                }
            } else {
                endFailedLoadMore();
            }
        }
    }

    // A failed load-more keeps the list and only ends the footer's loading
    private void endFailedLoadMore() {
        isLoadingMore = false;
        if (mPullView != null) {
            mPullView.finishLoadMore();
        }
        ToastUtils.showToast(R.string.common_no_net);
    }

    private void showList(List<ProductMessage.ProductSummary> list) {
        if (list != null && list.size() > 0) {
            // On a first load a non-empty page hides the overlay; on load-more it ends the
            // footer's loading.
            if (!isLoadingMore) {
                if (mStateLayout != null) {
                    mStateLayout.showNone();
                }
            } else {
                if (mPullView != null) {
                    mPullView.finishLoadMore();
                }
            }

            // The first non-empty page creates the adapter. After that, pages are appended only
            // during load-more, which also clears the flag here.
            if (this.adapter == null) {
                this.adapter = new FontAdapter(this, list);
                mRecyclerView.setAdapter(adapter);
            } else {
                if (this.isLoadingMore) {
                    isLoadingMore = false;
                    this.adapter.addData(list);
                }
            }
        } else {
            // An empty first page shows no-data; an empty load-more marks the footer as exhausted.
            if (!isLoadingMore) {
                if (mStateLayout != null) {
                    mStateLayout.showNoData();
                }
            } else {
                if (mPullView != null) {
                    mPullView.finishLoadMoreWithNoData();
                }
                isLoadingMore = false;
            }
        }
    }

    // Drops every library whose data file is missing or whose hash no longer matches
    private void verifyFontFiles() {
        // Each file is looked for at tessdataDir + preName + ".traineddata"; for example, preName
        // eng gives tessdataDir followed by eng.traineddata. A missing file short-circuits the
        // check, so it is removed without hashing.
        for (int i = 0; i < fontList.size(); i++) {
            String filePath = SpiritStorageConfig.tessdataDir + fontList.get(i).getPreName() + ".traineddata";
            if (!FileUtils.exists(filePath) || !HashUtils.md5File(new File(filePath)).equals(fontList.get(i).getMd5())) {
                OrcLib.removeLib(fontList.get(i));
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

    }

    @Override
    public void onLoadMore(PullLayout view) {
        // The offset is the number of fonts already shown, or 0 before the first page.
        isLoadingMore = true;
        loadData(adapter == null ? 0 : adapter.getItemCount());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScriptOcrEvent(UpdateModels.VersionHolder holder) {
        // After upserting the event's version info, fontList is reloaded so later disk checks
        // include the new entry.
        OrcLib.upsertLib(holder.getVersionInfo());
        this.fontList = OrcLib.loadLibList();
        if (adapter != null) {
            adapter.notifyDataChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
