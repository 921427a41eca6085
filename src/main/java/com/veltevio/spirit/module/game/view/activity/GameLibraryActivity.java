/*
 * Shows the game library as a three-column grid, and a bottom banner about whether the script
 * engine is ready. The grid's pages come from the presenter through the adapter's load callback.
 * The banner appears only when the engine mode is not IN_GAME, and its text depends on the shell
 * connection. Each non-initial refresh of a visible banner also reports two statistics events with
 * the root state. The banner is refreshed on first layout, on resume, on StateManager changes and
 * on presenter mode changes. The activity registers with StateManager in onCreate and unregisters
 * in onDestroy.
 */
package com.veltevio.spirit.module.game.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.veltevio.spirit.R;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.bj.DataCallback;
import com.veltevio.spirit.list.LoadMoreListener;
import com.veltevio.spirit.bm.ListItem;
import com.veltevio.spirit.state.StateManager;
import com.veltevio.spirit.io.GameLibraryContract;
import com.veltevio.spirit.ip.GameLibraryAdapter;
import com.veltevio.spirit.is.GameLibraryPresenter;
import com.veltevio.spirit.statistics.StatisticsManager;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.shell.ShellConnectCenter;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.rounded.RoundedFrameLayout;

public class GameLibraryActivity extends LoadingActivity implements StateManager.Listener,
		GameLibraryContract.View {

	@BindView(R.id.tb_game_library)
	TitleBar mTitleBar;
	@BindView(R.id.recycler_view)
	RecyclerView mRecyclerView;
	@BindView(R.id.rounded_linear_layout)
	RoundedFrameLayout mRoundedFrameLayout;
	@BindView(R.id.game_text_run_script_fail)
	TextView mGameTextRunScriptFail;
	@BindView(R.id.game_layout_run_script_fail)
	RelativeLayout mGameLayoutScriptFail;
	Unbinder unbinder;

	private GameLibraryAdapter gameLibraryAdapter;
	GameLibraryContract.Presenter gameLibraryPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_library);
		// Must follow setContentView and precede initViews, which uses the bound fields.
		unbinder = ButterKnife.bind(this);
		// Created before initViews because the adapter's load listener forwards every page request
		// to this presenter.
		gameLibraryPresenter = new GameLibraryPresenter(this);
		initViews();
		gameLibraryPresenter.onCreate(getIntent());
		StateManager.getInstance().register(this);
	}

	private void initViews() {

		// true selects the initializing text and skips all reports; every later refresh passes
		// false.
		updateScriptFailTips(true);

		mTitleBar.setTitle(R.string.game_library);
		// 设置左边的图标和点击事件
		mTitleBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRoundedFrameLayout.setCornerRadius(ScreenUtils.dpToPx(this, 9.0F));
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		gameLibraryAdapter = new GameLibraryAdapter();
		gameLibraryAdapter.setLoadMoreEnabled(false);
		gameLibraryAdapter.setSelectable(false);
		gameLibraryAdapter.setLoadMoreListener(new LoadMoreListener<ListItem>() {
			@Override
			public void onLoadMore(int pageIndex, int pageSize, DataCallback<ListItem> callback) {
				// Paging is delegated whole: the presenter gets the page index, page size and the
				// adapter's callback, and answers through that callback.
				gameLibraryPresenter.loadItems(pageIndex, pageSize, callback);
			}
		});

		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Type 101 items take one of three columns, so three sit in a row. Type 100, any
				// other type and positions with no item span all three columns.
				if (gameLibraryAdapter.getItem(position) == null) {
					return 3;
				}
				switch (gameLibraryAdapter.getItem(position).getViewType()) {
				case 100:
					return 3;
				case 101:
					return 1;
				default:
					return 3;
				}
			}
		});
		mRecyclerView.setLayoutManager(gridLayoutManager);
		mRecyclerView.setAdapter(gameLibraryAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateScriptFailTips(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		StateManager.getInstance().unregister(this);
		gameLibraryPresenter.onDestroy();
		unbinder.unbind();
	}

	@OnClick(R.id.game_text_run_script_fail)
	public void onClickBottomText() {
		StatisticsManager.getInstance().onEvent(1006);
		gameLibraryPresenter.saveScriptMode();
	}

	@Override
	public void onStateChanged(boolean appInstalled, boolean inGame) {
		updateScriptFailTips(false);
	}

	// 不在游戏内模式时显示底部提示，否则隐藏
	private void updateScriptFailTips(boolean initializing) {
		// Connection and root state are read on every call, but they are only used on the visible,
		// non-initializing path.
		boolean shellConnected = ShellConnectCenter.getInstance().isConnected();
		// Only CONNECT_ROOT counts as rooted; the result goes into the is_root field of both
		// reports.
		boolean rooted = ShellConnectCenter.getInstance().getRootState() == ShellConnectCenter.CONNECT_ROOT;
		if (EngineMode.current() != EngineMode.Mode.IN_GAME) {
			mGameLayoutScriptFail.setVisibility(View.VISIBLE);
			// While initializing, only the placeholder text is set and nothing is reported.
			if (initializing) {
				mGameTextRunScriptFail.setText(R.string.main_text_bottom_text_init_ing);
			} else {
				// Both branches report 1012 and then 1013 and differ only in result and text. For
				// example, a connected, non-rooted device sends 1012 with is_root=0 and result=1,
				// then 1013 with is_root=0.
				if (shellConnected) {
					mGameTextRunScriptFail.setText(getString(R.string.main_text_bottom_text_init_succ_prefix));
					mGameTextRunScriptFail.setTextColor(getResources().getColor(R.color.common_blue));
					StatisticsManager.getInstance().builder().
							put("is_root", rooted ? "1" : "0").put("result", "1").report(1012);

					StatisticsManager.getInstance().builder().
							put("is_root", rooted ? "1" : "0").report(1013);
				} else {
					mGameTextRunScriptFail.setText(getString(R.string.main_text_bottom_text_init_fail_prefix));
					StatisticsManager.getInstance().builder().
							put("is_root", rooted ? "1" : "0").put("result", "0").report(1012);

					StatisticsManager.getInstance().builder().
							put("is_root", rooted ? "1" : "0").report(1013);
				}
			}
			// Background and text color are reapplied on every visible refresh, whichever text was
			// chosen.
			mGameLayoutScriptFail.setBackgroundColor(getResources().getColor(R.color.script_log_tips_bg));
			mGameTextRunScriptFail.setTextColor(getResources().getColor(R.color.common_blue));

		} else {
			// In IN_GAME mode the banner is hidden and no event is reported.
			mGameLayoutScriptFail.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.icon_close_tips)
	public void onClickCloseTips() {
		// Hiding lasts only until the next refresh, which makes the banner visible again whenever
		// the mode is not IN_GAME.
		if (mGameLayoutScriptFail.getVisibility() != View.GONE) {
			mGameLayoutScriptFail.setVisibility(View.GONE);
		}
	}

	@Override
	public void notifyRepositoryChanged() {
		// Skips the refresh if initViews has not yet created the adapter.
		if (gameLibraryAdapter != null)
			gameLibraryAdapter.notifyDataChanged();
	}

	@Override
	public void notifyDataChanged() {
		// Assumes initViews has already run, since the adapter is used without a null check.
		gameLibraryAdapter.notifyListChanged();
	}

	@Override
	public void notifyModeChanged() {
		// A mode change refreshes the list and re-evaluates the banner, whose visibility depends
		// on the engine mode.
		notifyRepositoryChanged();
		updateScriptFailTips(false);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
