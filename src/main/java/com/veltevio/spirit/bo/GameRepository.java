/*
 * Keeps the game library in two preference strings: a JSON array of games in insertion order, and
 * a JSON object of usage records keyed by package name. Every public method reads these strings
 * again, and a method that changes something writes the whole value back, so nothing is cached in
 * memory and each call returns newly built objects. readGames joins the two stores by package name
 * and gives a game a zero usage record when it has none. The public methods are synchronized on
 * the single instance, so each read-modify-write runs as one step.
 */
package com.veltevio.spirit.bo;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.script3.AppBootstrap;
import com.veltevio.spirit.util.PackageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏库的数据：自动扫描到的游戏（最近游戏，added=true）、用户加入的快捷启动游戏（added=false）
 * 和每个游戏的使用记录。都存在 PreferenceUtils 里（JSON），每次从那里读，重启后列表还在。
 * 方法都加锁，列表页和编辑页的后台线程可以同时调用。
 */
public class GameRepository {

    private static final String TAG = "GameRepository";
    private static final String KEY_GAMES = "GAME_REPOSITORY_GAMES";
    private static final String KEY_USAGE = "GAME_REPOSITORY_USAGE";

    /**
     * volatile lets the double-checked creation in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile GameRepository instance;

    public static GameRepository getInstance() {
        if (instance == null) {
            synchronized (GameRepository.class) {
                if (instance == null) {
                    instance = new GameRepository();
                }
            }
        }
        return instance;
    }

    private GameRepository() {
    }

    /**
     * 存入一个游戏，同一个包名只存一份。已在快捷列表里的游戏被扫描到时仍留在快捷列表；
     * 新加入快捷列表的排在最后。
     */
    public synchronized void addGame(GameInfo game) {
        if (game == null || game.packageName == null) {
            return;
        }
        // Each name is filled from the other, so a game given only one of them keeps both; if both
        // are null, both stay null.
        if (game.name == null) game.name = game.label;
        if (game.label == null) game.label = game.name;
        Map<String, GameInfo> games = readGames();
        GameInfo old = games.get(game.packageName);
        // Example: a scanned game (added=true) arriving for a package already in the shortcut list
        // at priority 2 stays in the shortcut list at priority 2.
        if (old != null && !old.added) {
            game.added = false;
            game.priority = old.priority;
        } else if (!game.added) {
            game.priority = nextPriority(games);
        }
        // This only fills the object in memory; writeGames stores no usage, and the record stays
        // in its own store.
        if (game.usage == null) {
            game.usage = readUsage(game.label, game.packageName, game.versionName);
        }
        // put on a key that already exists keeps that key's place in the LinkedHashMap, so a game
        // stored again keeps its position in the order.
        games.put(game.packageName, game);
        writeGames(games);
        Logger.log(TAG, "addGame " + game.packageName + ", added=" + game.added);
    }

    public synchronized void removeGame(GameInfo game) {
        if (game == null || game.packageName == null) {
            return;
        }
        Map<String, GameInfo> games = readGames();
        // Nothing is written when the package was not stored, and the usage record is kept in
        // either case.
        if (games.remove(game.packageName) != null) {
            writeGames(games);
            Logger.log(TAG, "removeGame " + game.packageName);
        }
    }

    /**
     * 手机上装着的应用（用户装的，或系统里能从桌面打开的），按包名。
     */
    public synchronized Map<String, GameInfo> getInstalledPackageMap() {
        PackageManager pm = AppBootstrap.getPackageManager();
        Map<String, GameInfo> map = new LinkedHashMap<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            if (app == null) {
                continue;
            }
            // The test is true for an app without FLAG_SYSTEM and for an updated system app (both
            // flags set); a plain system app is kept only if it has a launch intent.
            boolean userApp = (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != ApplicationInfo.FLAG_SYSTEM;
            if (!userApp && pm.getLaunchIntentForPackage(info.packageName) == null) {
                continue;
            }
            GameInfo game = new GameInfo();
            game.packageName = info.packageName;
            game.label = String.valueOf(app.loadLabel(pm));
            game.name = game.label;
            game.versionCode = info.versionCode;
            // A null versionName becomes an empty string, the same value readGames uses when the
            // key is absent.
            game.versionName = info.versionName == null ? "" : info.versionName;
            game.sourceDir = app.sourceDir;
            map.put(info.packageName, game);
        }
        return map;
    }

    /**
     * 扫描到的游戏中仍装着的，可修改的新列表
     */
    public synchronized List<GameInfo> getRecentGames() {
        return listGames(true);
    }

    /**
     * 快捷启动列表中仍装着的，可修改的新列表
     */
    public synchronized List<GameInfo> getShortcutGames() {
        return listGames(false);
    }

    /**
     * 存着的所有游戏，装没装都算
     */
    public synchronized List<GameInfo> getAllGames() {
        return new ArrayList<>(readGames().values());
    }

    /**
     * 游戏的使用记录，没有时是一份空记录（次数和时长都是 0）
     */
    public synchronized GameUsage loadUsage(String label, String packageName, String versionName) {
        return readUsage(label, packageName, versionName);
    }

    /**
     * 记一次启动，返回更新后的记录（同时放回 game.usage）
     */
    public synchronized GameUsage recordLaunch(GameInfo game) {
        GameUsage usage = readUsage(game.label, game.packageName, game.versionName);
        // Example: a game launched 4 times is read with 4, saved with 5 and returned with 5;
        // playTime is left unchanged.
        usage.launchCount++;
        writeUsage(usage);
        game.usage = usage;
        return usage;
    }

    private List<GameInfo> listGames(boolean added) {
        List<GameInfo> list = new ArrayList<>();
        for (GameInfo game : readGames().values()) {
            // isInstalled is checked for each game, so an uninstalled game drops out of these
            // lists but stays in storage.
            if (game.added == added && PackageUtils.isInstalled(AppBootstrap.getAppContext(), game.packageName)) {
                list.add(game);
            }
        }
        return list;
    }

    private static int nextPriority(Map<String, GameInfo> games) {
        // Starting at -1 gives the first shortcut game priority 0; scanned games do not count, so
        // with shortcut priorities 0 and 3 the next one is 4.
        int max = -1;
        for (GameInfo game : games.values()) {
            if (!game.added && game.priority > max) {
                max = game.priority;
            }
        }
        return max + 1;
    }

    private Map<String, GameInfo> readGames() {
        Map<String, GameInfo> games = new LinkedHashMap<>();
        Map<String, GameUsage> usages = readUsages();
        // A malformed string, or an entry without packageName, ends the loop, and the games parsed
        // before it are returned.
        try {
            JSONArray array = new JSONArray(PreferenceUtils.getString(KEY_GAMES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                GameInfo game = new GameInfo();
                game.packageName = o.getString("packageName");
                game.label = o.optString("label", game.packageName);
                game.name = o.optString("name", game.label);
                game.versionCode = o.optInt("versionCode");
                game.versionName = o.optString("versionName", "");
                // put with a null value leaves the key out, so a sourceDir that was null when
                // written comes back here as null.
                game.sourceDir = o.optString("sourceDir", null);
                game.added = o.optBoolean("added");
                game.priority = o.optInt("priority");
                GameUsage usage = usages.get(game.packageName);
                game.usage = usage != null ? usage : new GameUsage(game.label, game.packageName, game.versionName, 0, 0);
                games.put(game.packageName, game);
            }
        } catch (JSONException e) {
            Logger.log(TAG, "bad game list: " + e);
        }
        return games;
    }

    private void writeGames(Map<String, GameInfo> games) {
        JSONArray array = new JSONArray();
        try {
            for (GameInfo game : games.values()) {
                JSONObject o = new JSONObject();
                o.put("packageName", game.packageName);
                o.put("label", game.label);
                o.put("name", game.name);
                o.put("versionCode", game.versionCode);
                o.put("versionName", game.versionName);
                o.put("sourceDir", game.sourceDir);
                o.put("added", game.added);
                o.put("priority", game.priority);
                array.put(o);
            }
        } catch (JSONException e) {
            Logger.log(TAG, "write game list: " + e);
        }
        // The whole list is rewritten each time; if building stopped partway, the entries built so
        // far are what gets saved.
        PreferenceUtils.putString(KEY_GAMES, array.toString());
    }

    private GameUsage readUsage(String label, String packageName, String versionName) {
        GameUsage usage = readUsages().get(packageName);
        if (usage == null) {
            // A game without a record gets a zero record that is not saved; it is stored only once
            // recordLaunch writes it.
            return new GameUsage(label, packageName, versionName, 0, 0);
        }
        // 记录跟着包名走，名字和版本取最新的
        if (label != null) usage.label = label;
        if (versionName != null) usage.versionName = versionName;
        return usage;
    }

    private Map<String, GameUsage> readUsages() {
        Map<String, GameUsage> usages = new HashMap<>();
        try {
            // Each key is a package name; missing counts read as 0 and a missing versionName reads
            // as an empty string.
            JSONObject all = new JSONObject(PreferenceUtils.getString(KEY_USAGE, "{}"));
            JSONArray names = all.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String packageName = names.getString(i);
                JSONObject o = all.getJSONObject(packageName);
                usages.put(packageName, new GameUsage(o.optString("label", null), packageName,
                        o.optString("versionName", ""), o.optInt("launchCount"), o.optInt("playTime")));
            }
        } catch (JSONException e) {
            Logger.log(TAG, "bad usage records: " + e);
        }
        return usages;
    }

    /**
     * Only this package's entry is replaced; the other records are read back and written out
     * unchanged.
     */
    private void writeUsage(GameUsage usage) {
        try {
            JSONObject all = new JSONObject(PreferenceUtils.getString(KEY_USAGE, "{}"));
            JSONObject o = new JSONObject();
            o.put("label", usage.label);
            o.put("versionName", usage.versionName);
            o.put("launchCount", usage.launchCount);
            o.put("playTime", usage.playTime);
            all.put(usage.packageName, o);
            PreferenceUtils.putString(KEY_USAGE, all.toString());
        } catch (JSONException e) {
            Logger.log(TAG, "write usage: " + e);
        }
    }
}
