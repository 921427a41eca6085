/*
 * A screen for adding games to and removing them from a list, shown in a four-column grid. Loading
 * is pull-based: the adapter asks for a page through its LoadMoreListener, the activity stores
 * that callback and asks the presenter, and the presenter answers through showGames. showGames
 * posts the list to the stored callback on the main thread. Taps on an item's delete icon or add
 * text pass that item to the presenter.
 */
package com.veltevio.spirit.module.game.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.veltevio.spirit.R;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.bj.BaseRecyclerAdapter;
import com.veltevio.spirit.bj.DataCallback;
import com.veltevio.spirit.list.LoadMoreListener;
import com.veltevio.spirit.io.AddGameContract;
import com.veltevio.spirit.ip.AddGameAdapter;
import com.veltevio.spirit.ir.GameListItem;
import com.veltevio.spirit.is.AddGamePresenter;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.widget.statusview.StatusView;

import java.util.List;

public class AddGameActivity extends LoadingActivity implements AddGameContract.View {

	TitleBar titleBar;
	RecyclerView recyclerView;
	AddGameContract.Presenter presenter;
	AddGameAdapter adapter;
	Handler handler;
	DataCallback<GameListItem> dataCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_game);
		// initAdapter must run first, because initViews and initListeners both use the adapter and
		// presenter it creates.
		initAdapter();
		initViews();
		initListeners();
	}

	private void initListeners() {
		adapter.setOnChildClickListener(new BaseRecyclerAdapter.OnItemChildClickListener() {
			@Override
			public void onItemChildClick(BaseRecyclerAdapter adapter, View view, int position) {

				// The position indexes the adapter that raised the click. Child views with any
				// other id fall through the switch and are ignored.
				GameListItem item = (GameListItem) adapter.getItem(position);
				switch (view.getId()) {
				case R.id.icon_delete: {
					presenter.removeGame(item);
					break;
				}
				case R.id.text_add: {
					presenter.addGame(item);
					break;
				}
				}
			}
		});
	}

	private void initAdapter() {
		// A no-argument Handler uses the looper of the thread that creates it, here the main
		// thread in onCreate, so showGames always delivers on the UI thread.
		handler = new Handler();
		presenter = new AddGamePresenter(this);
		adapter = new AddGameAdapter();
		adapter.setLoadMoreEnabled(false);
		adapter.setSelectable(false);

		StatusView statusView = new StatusView();
		statusView.setStateListener(this);
		adapter.setStatusView(statusView);
		adapter.setLoadMoreListener(new LoadMoreListener<GameListItem>() {
			@Override
			public void onLoadMore(int pageIndex, int pageSize, DataCallback<GameListItem> callback) {
				// Only the latest callback is kept, and showGames delivers to whichever one is
				// stored when its post runs.
				dataCallback = callback;
				presenter.loadGames(pageIndex);
			}
		});
	}

	private void initViews() {
		titleBar = findViewById(R.id.tb_add_game);
		// 设置标题文字
		titleBar.setTitle(R.string.edit_app);
		// 设置左边的图标和点击事件
		titleBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		recyclerView = findViewById(R.id.rv_add_game);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Only view type 1 takes a single column, so four such items fill a row. Types 2
				// and 3, any other type and positions with no item all span the full four columns.
				if (adapter.getItem(position) == null) {
					return 4;
				}
				switch (adapter.getItem(position).getViewType()) {
				case 1:
					return 1;
				case 2:
					return 4;
				case 3:
					return 4;
				default:
					return 4;
				}
			}
		});
		recyclerView.setLayoutManager(gridLayoutManager);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void showGames(final List<GameListItem> gameListItems) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// If no load has been requested yet there is no callback, and the list is dropped.
				if (dataCallback != null) {
					dataCallback.onDataLoaded(gameListItems);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops showGames posts still queued so none runs against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		presenter.notifyListChanged();
	}
}
