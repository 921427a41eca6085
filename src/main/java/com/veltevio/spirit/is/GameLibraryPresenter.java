/*
 * Produces the game library list and forwards EventBus notices to the view. loadItems rebuilds the
 * whole list synchronously and delivers it in one callback: a mode row, recent games ordered by
 * usage, shortcut games ordered by priority, then the shared footer. The view is reached through
 * DetachableView, so calls reaching it after onDestroy are ignored and getContext falls back to
 * the application context. onCreate registers for events, and onDestroy unregisters before
 * detaching the view.
 */
package com.veltevio.spirit.is;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.veltevio.spirit.bj.DataCallback;
import com.veltevio.spirit.bm.ListItem;
import com.veltevio.spirit.bo.GameInfo;
import com.veltevio.spirit.bo.GameRepository;
import com.veltevio.spirit.bp.AppInstalledEvent;
import com.veltevio.spirit.bp.ScriptRepositoryChangedEvent;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.cq.ScriptModeChangedEvent;
import com.veltevio.spirit.io.GameLibraryContract;
import com.veltevio.spirit.ir.GameLibraryItem;
import com.veltevio.spirit.ir.GameModeItem;
import com.veltevio.spirit.iq.GameListEditEvent;
import com.veltevio.spirit.taskutil.AppIconCache;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.log.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.veltevio.spirit.script3.AppBootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GameLibraryPresenter implements GameLibraryContract.Presenter {
    private DetachableView detachableView;
    /**
     * Starts true and is not reset here, so every loadItems call rescans packages first.
     */
    private boolean refreshOnLoad = true;

    public GameLibraryPresenter(GameLibraryContract.View view) {
        detachableView = new DetachableView();
        detachableView.setDelegate(view);
    }

    @Override
    public void onCreate(Intent intent) {
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        detachableView.detach();
    }

    @Override
    public void loadItems(int pageIndex, int pageSize, DataCallback<ListItem> callback) {
        if (refreshOnLoad) {
            // re-scan installed packages
            scanInstalledPackages();
        }

        List<GameInfo> recentGames = GameRepository.getInstance().getRecentGames();
        // Sorts in place, descending by launch count plus play time. A game at 3 + 10 = 13 lands
        // before one at 5 + 2 = 7, and ties keep their order because Collections.sort is stable.
        Collections.sort(recentGames, new Comparator<GameInfo>() {
            @Override
            public int compare(GameInfo o1, GameInfo o2) {
                int lhs = o1.usage.getLaunchCount() + o1.usage.getPlayTime();
                int rhs = o2.usage.getLaunchCount() + o2.usage.getPlayTime();
                if (lhs > rhs) {
                    return -1;
                }

                if (lhs < rhs) {
                    return 1;
                }
                return 0;
            }
        });
        List<GameInfo> shortcutGames = GameRepository.getInstance().getShortcutGames();
        // Ascending by priority, so lower values come first.
        Collections.sort(shortcutGames, new Comparator<GameInfo>() {
            @Override
            public int compare(GameInfo o1, GameInfo o2) {
                if (o1.priority > o2.priority) {
                    return 1;
                }

                if (o1.priority < o2.priority) {
                    return -1;
                }
                return 0;
            }
        });

        List<ListItem> items = new ArrayList<>();
        // The mode row is always first and the footer always last.
        items.add(new GameModeItem());
        // Icon indexes cycle 1, 2, 3, 0 with position: i = 0 gives 1, and i = 3 gives (3 + 1) % 4
        // = 0. The shortcut loop restarts the count, so both sections begin at 1.
        for (int i = 0; i < recentGames.size(); i++) {
            GameInfo game = recentGames.get(i);
            game.icon = AppIconCache.getAppIcon(game.packageName);
            items.add(new GameLibraryItem().setGame(game).setIconIndex((i + 1) % 4));
        }

        for (int i = 0; i < shortcutGames.size(); i++)
        {
            GameInfo game = shortcutGames.get(i);
            game.icon = AppIconCache.getAppIcon(game.packageName);
            items.add(new GameLibraryItem().setGame(game).setIconIndex((i + 1) % 4));
        }

        // The same static footer instance is appended on every load.
        items.add(GameLibraryItem.footer);

        callback.onLoaded(items);
    }

    /**
     * Lists packages, including uninstalled ones whose data was kept, using the flag that matches
     * the API level (MATCH_UNINSTALLED_PACKAGES from API 24). Only packages whose name equals one
     * of the two hard-coded names pass. Each becomes a GameInfo marked added, with its version,
     * label, source path and stored usage, and is handed to GameRepository.addGame.
     */
    private void scanInstalledPackages()
    {
        PackageManager pm = AppBootstrap.getPackageManager();

        List<PackageInfo> packageInfos;

        if (Build.VERSION.SDK_INT >= 24)
        {
            packageInfos = pm.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
        }
        else
        {
            packageInfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        }

        for (PackageInfo info : packageInfos)
        {
            if (!"com.tencent.mm".equals(info.packageName) && !"com.tencent.mobileqq".equals(info.packageName))
            {
                continue;
            }

            ApplicationInfo applicationInfo = info.applicationInfo;
            GameInfo game = new GameInfo();
            game.added = true;
            game.versionCode = info.versionCode;
            game.versionName = info.versionName;

            // A missing versionName becomes empty, so loadUsage never gets null for it.
            if (game.versionName == null)
                game.versionName = "";
            CharSequence label = applicationInfo.loadLabel(pm);
            game.label = label.toString();
            game.packageName = info.packageName;
            game.sourceDir = applicationInfo.sourceDir;
            game.usage = GameRepository.getInstance().loadUsage(game.label, game.packageName, game.versionName);
            GameRepository.getInstance().addGame(game);
        }
    }

    @Override
    public void saveScriptMode() {
        // Uses the live view's context, or the application context once detached.
        Navigator.getPreference("script_mode_setting").setValue(detachableView.getContext());
    }

    /**
     * Each handler runs on the main thread and only forwards to the view; after detach, the
     * forwarded calls do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppInstallEvent(AppInstalledEvent event)
    {
        Logger.log("GameLibraryPresenter","app installed or uninstalled");
        detachableView.notifyDataChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScriptRepositoryChange(ScriptRepositoryChangedEvent event) {
        Logger.log("GameLibraryPresenter", "script repository changed");
        detachableView.notifyRepositoryChanged();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGameListEdit(GameListEditEvent event) {
        Logger.log("GameLibraryPresenter", "game list edited");
        detachableView.notifyDataChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScriptModeChange(ScriptModeChangedEvent event) {
        Logger.log("GameLibraryPresenter","script mode changed");
        detachableView.notifyModeChanged();
    }

    /**
     * Null-checking wrapper around the real view. detach clears the delegate, after which
     * notifications are ignored and getContext returns the application context.
     */
    private static class DetachableView implements GameLibraryContract.View {
        GameLibraryContract.View delegate;

        @Override
        public Context getContext() {
            if (delegate != null) {
                return delegate.getContext();
            }
            return AppContext.getContext();
        }

        @Override
        public void notifyRepositoryChanged() {
            if (delegate != null) {
                delegate.notifyRepositoryChanged();
            }
        }

        @Override
        public void notifyDataChanged() {
            if (delegate != null) {
                delegate.notifyDataChanged();
            }
        }

        @Override
        public void notifyModeChanged() {
            if (delegate != null) {
                delegate.notifyModeChanged();
            }
        }

        public void setDelegate(GameLibraryContract.View delegate) {
            this.delegate = delegate;
        }

        public void detach() {
            delegate = null;
        }
    }
}
