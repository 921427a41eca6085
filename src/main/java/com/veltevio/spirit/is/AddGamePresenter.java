/*
 * Builds the add-game list and applies add and remove requests, each in a ThreadPool task. Every
 * path ends in buildAndShowList, which gathers installed packages not yet in the repository and
 * the current shortcut games. It sorts the former by pinyin name and hands the view one flat list
 * of title and game rows. The package map, both game lists and the two title rows are fields
 * shared by these tasks, so the build method is synchronized. notifyListChanged posts a
 * GameListEditEvent on the default EventBus.
 */
package com.veltevio.spirit.is;

import android.text.TextUtils;

import com.veltevio.spirit.bo.GameInfo;
import com.veltevio.spirit.bo.GameRepository;
import com.veltevio.spirit.dialog.DialogHost;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.io.AddGameContract;
import com.veltevio.spirit.ir.GameListItem;
import com.veltevio.spirit.iq.GameListEditEvent;
import com.veltevio.spirit.taskutil.AppIconCache;
import com.veltevio.spirit.taskutil.ThreadPool;
import com.veltevio.spirit.jr.PinyinConverter;
import com.veltevio.spirit.jr.PinyinException;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.log.Logger;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AddGamePresenter implements AddGameContract.Presenter {
    private AddGameContract.View view;
    private List<GameInfo> availableGames;
    private List<GameInfo> addedGames;
    /**
     * Title rows are reused across builds; buildAndShowList rewrites addMoreHeader's title on each
     * pass.
     */
    private GameListItem addMoreHeader = new GameListItem("添加更多本地应用至快捷启动列表");
    private GameListItem deleteHeader = new GameListItem("可进行删除操作");
    private Map<String, GameInfo> packageMap;
    /**
     * Orders items by the label's pinyin, lowercased, compared char by char, and a null item or
     * label sorts first. If conversion throws, any name still empty falls back to the raw label. A
     * name that is a prefix of the other comes first: "ab" against "abc" matches two chars, then 2
     * < 3 returns -1.
     */
    private Comparator<GameInfo> nameComparator = new Comparator<GameInfo>() {
        @Override
        public int compare(GameInfo o1, GameInfo o2) {
            if (o1 == o2) {
                return 0;
            }

            if (o1 == null || o1.label == null)
            {
                return -1;
            }

            if (o2 == null || o2.label == null) {
                return 1;
            }

            String thisPinyinName = null;
            String anotherPinyinName = null;
            try {
                thisPinyinName = PinyinConverter.toPinyin(o1.label);
                anotherPinyinName = PinyinConverter.toPinyin(o2.label);
            } catch (PinyinException e) {
                e.printStackTrace();
                if (TextUtils.isEmpty(thisPinyinName))
                    thisPinyinName = o1.label;
                if (TextUtils.isEmpty(anotherPinyinName))
                    anotherPinyinName = o2.label;
            }

            Logger.log(TAG, "this:" + thisPinyinName + ", another:" + anotherPinyinName + ", ");

            String lhsLower = thisPinyinName.toLowerCase();
            String rhsLower = anotherPinyinName.toLowerCase();
            int lhsLen = lhsLower.length();
            int rhsLen = rhsLower.length();

            for (int i = 0; i < lhsLen && i < rhsLen; i++) {
                char lhsCh = lhsLower.charAt(i);
                char rhsCh = rhsLower.charAt(i);
                if (lhsCh > rhsCh) {
                    return 1;
                } else if (lhsCh < rhsCh) {
                    return -1;
                }
            }

            if (lhsLen > rhsLen) {
                return 1;
            } else if (rhsLen > lhsLen) {
                return -1;
            }

            return 0;
        }
    };
    private static final String TAG = "AddGamePresenter";

    public AddGamePresenter(AddGameContract.View view) {
        this.view = view;
    }

    @Override
    public void notifyListChanged() {
        EventBus.getDefault().post(new GameListEditEvent());
    }

    @Override
    public void loadGames(int pageIndex) {
        // Any positive pageIndex shows an empty list at once and skips the background build. Only
        // pageIndex 0 or below builds the full list.
        if (pageIndex > 0) {
            view.showGames(new ArrayList<>());
            return;
        }

        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                buildAndShowList();
            }
        });
    }

    /**
     * Synchronized so that builds started by loadGames, addGame and removeGame run one at a time
     * over the shared fields. It waits 200 ms first; an interrupt is printed and the build goes
     * on.
     */
    private synchronized void buildAndShowList()
    {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        collectGameLists();
        Collections.sort(availableGames, nameComparator);
        List<GameListItem> dataList = new ArrayList<>();
        // The delete title appears only when there is at least one added game, and added rows use
        // view type 1.
        if (addedGames.size() > 0) {
            dataList.add(deleteHeader);
            for (GameInfo game : addedGames) {
                dataList.add(new GameListItem(game, 1));
            }
        }

        // The add-more title is always added, switching to the no-games text when no candidates
        // remain. Candidate rows use type 2.
        if (availableGames.size() <= 0) {
            addMoreHeader.setTitle("暂无游戏");
        } else {
            addMoreHeader.setTitle("添加更多本地应用至快捷启动列表");
        }
        dataList.add(addMoreHeader);
        for (GameInfo game : availableGames) {
            dataList.add(new GameListItem(game, 2));
        }

        view.showGames(dataList);
        // Closes the progress dialog shown by addGame or removeGame once the new list has been
        // handed to the view.
        DialogHost.getInstance().dismiss();
    }

    @Override
    public void addGame(final GameListItem item) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Shows a non-cancelable progress dialog under id 100002; the rebuild below
                // dismisses it before the toast appears.
                Dialogs.ProgressDialogBuilder progress = new Dialogs.ProgressDialogBuilder().setCancelable(false).setMessage("添加中");
                DialogHost.getInstance().show(100002, progress);
                item.getGame().added = false;
                GameRepository.getInstance().addGame(item.getGame());
                buildAndShowList();
                ToastUtils.show("添加成功");
            }
        });
    }

    @Override
    public void removeGame(final GameListItem item) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Dialogs.ProgressDialogBuilder progress = new Dialogs.ProgressDialogBuilder().setCancelable(false).setMessage("删除中");
                DialogHost.getInstance().show(100002, progress);
                GameRepository.getInstance().removeGame(item.getGame());
                buildAndShowList();
                ToastUtils.show("删除成功");
            }
        });
    }

    /**
     * The package map is read once and cached, so packages installed after the first build never
     * become candidates for this presenter. A candidate is any package other than this app's own
     * that has no entry with the same package name in getAllGames, and each candidate gets its
     * icon loaded. The added list comes from getShortcutGames instead.
     */
    private void collectGameLists() {
        if (packageMap == null) {
            packageMap = GameRepository.getInstance().getInstalledPackageMap();
            GameRepository.getInstance().getRecentGames();
        }

        List<GameInfo> shortcuts = GameRepository.getInstance().getAllGames();
        List<GameInfo> candidates = new ArrayList<>();
        for (Map.Entry<String, GameInfo> entry : packageMap.entrySet()) {
            if (entry.getKey().equals(AppContext.getInstance().getPackageName())) {
                continue;
            }
            boolean found = false;
            for (GameInfo item : shortcuts) {
                if (item.packageName.equals(entry.getKey())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                GameInfo info = entry.getValue();
                info.icon = AppIconCache.getAppIcon(info.packageName);
                candidates.add(info);
            }
        }

        availableGames = candidates;
        addedGames = GameRepository.getInstance().getShortcutGames();
        // Shortcut games get their icons loaded again on every build.
        for (GameInfo game : addedGames) {
            game.icon = AppIconCache.getAppIcon(game.packageName);
        }
    }
}
