package com.veltevio.spirit.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.AppTestBase;
import com.veltevio.spirit.R;
import com.veltevio.spirit.base.SimpleCallback;
import com.veltevio.spirit.bo.GameInfo;
import com.veltevio.spirit.bo.GameRepository;
import com.veltevio.spirit.core.FloatWindowService;
import com.veltevio.spirit.module.game.view.activity.AddGameActivity;
import com.veltevio.spirit.module.game.view.activity.GameLibraryActivity;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.FloatViewManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Game library (route game_library), launching a game, the mode row and the edit screen (route edit_game). */
public class GameLibraryTest extends AppTestBase {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EngineMode.setMode(EngineMode.Mode.IN_GAME);
        for (BaseFloatView view : FloatViewManager.getInstance().getViews()) {
            view.close();
        }
    }

    /** Installs a package through the package manager; a launchable one gets a launcher activity. */
    static void install(String pkg, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** The texts of the rows on screen (text id of each row kind, first found). */
    static List<String> rows(RecyclerView list, int... textIds) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : textIds) {
                TextView text = list.getChildAt(i).findViewById(id);
                if (text != null) {
                    texts.add(text.getText().toString());
                    break;
                }
            }
        }
        return texts;
    }

    static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private ActivityController<GameLibraryActivity> openLibrary() {
        ActivityController<GameLibraryActivity> controller = Robolectric.buildActivity(GameLibraryActivity.class).setup();
        final RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        waitFor(() -> rows(list, R.id.text_app_name).contains("添加游戏"), 15000);
        return controller;
    }

    private List<String> libraryRows(GameLibraryActivity activity) {
        return rows((RecyclerView) activity.findViewById(R.id.recycler_view), R.id.mode, R.id.text_app_name);
    }

    @Test
    public void libraryShowsModeRecentShortcutsAndAddTileAndRefreshesOnEvents() {
        install("com.tencent.mm", "微信", true);
        install("com.example.racing", "赛车大冒险游戏", true);
        GameInfo racing = new GameInfo();
        racing.packageName = "com.example.racing";
        racing.label = "赛车大冒险游戏";
        GameRepository.getInstance().addGame(racing);

        // the route the main screen opens
        ActivityController<GameLibraryActivity> controller = Robolectric.buildActivity(GameLibraryActivity.class).setup();
        assertTrue(Navigator.build("game_library").navigate(controller.get()));
        assertEquals(GameLibraryActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();

        controller = openLibrary();
        GameLibraryActivity activity = controller.get();
        assertEquals(Arrays.asList("游戏内模式", "微信", "赛车大冒险游...", "添加游戏"), libraryRows(activity));

        // a package added on the phone: the install monitor's broadcast reloads the list
        install("com.tencent.mobileqq", "QQ", true);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.tencent.mobileqq")));
        waitFor(() -> libraryRows(activity).contains("QQ"), 15000);
        assertEquals(Arrays.asList("游戏内模式", "微信", "QQ", "赛车大冒险游...", "添加游戏"), libraryRows(activity));

        // script config synced: the rows are drawn again (mode set without an event shows now)
        setModeSilently(EngineMode.Mode.HYBRID);
        final boolean[] done = new boolean[1];
        ScriptConfigManager.getInstance().syncRemoteConfig(app, new SimpleCallback() {
            @Override
            public void onDone() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0] && libraryRows(activity).contains("混合模式"), 15000);
        assertEquals("混合模式", libraryRows(activity).get(0));

        controller.pause().stop().destroy();
    }

    /** Changes the stored mode without the ScriptModeChangedEvent (as another part might). */
    private static void setModeSilently(EngineMode.Mode mode) {
        try {
            Field field = EngineMode.class.getDeclaredField("mode");
            field.setAccessible(true);
            field.set(EngineMode.get(), mode);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void scriptFailTipOpensModeSettingAndCloses() {
        EngineMode.setMode(EngineMode.Mode.SHELL_SERVER);
        ActivityController<GameLibraryActivity> controller = openLibrary();
        GameLibraryActivity activity = controller.get();
        View bar = activity.findViewById(R.id.game_layout_run_script_fail);
        TextView tip = activity.findViewById(R.id.game_text_run_script_fail);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(activity.getString(R.string.main_text_bottom_text_init_fail_prefix), tip.getText().toString());

        tip.performClick();
        idle(100);
        assertNotNull("tap opens the engine-mode popup", FloatViewManager.getInstance().findView(110003));

        activity.findViewById(R.id.icon_close_tips).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        controller.pause().stop().destroy();

        // in-game mode shows no bar
        EngineMode.setMode(EngineMode.Mode.IN_GAME);
        controller = openLibrary();
        assertEquals(View.GONE, controller.get().findViewById(R.id.game_layout_run_script_fail).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void modeRowOpensPopupAndChoosingChangesModeAndRow() {
        ActivityController<GameLibraryActivity> controller = openLibrary();
        GameLibraryActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        row(list, R.id.mode, "游戏内模式").findViewById(R.id.mode).performClick();
        idle(100);
        BaseFloatView popup = FloatViewManager.getInstance().findView(110003);
        assertNotNull(popup);
        assertTrue(popup.findViewById(R.id.popup_mode_in_game).isSelected());

        popup.findViewById(R.id.popup_mode_shell_server).performClick();
        idle(200);
        assertEquals(EngineMode.Mode.SHELL_SERVER, EngineMode.getMode());
        assertNull(FloatViewManager.getInstance().findView(110003));
        assertEquals("服务模式", libraryRows(activity).get(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_layout_run_script_fail).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void gameTileStartsGameThroughSandboxHintAndLoadingFloat() {
        ShadowSettings.setCanDrawOverlays(true);
        install("com.tencent.mm", "微信", true);
        ActivityController<GameLibraryActivity> controller = openLibrary();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        shadowOf(app).clearNextStartedActivities();

        row(list, R.id.text_app_name, "微信").performClick();
        idle(100);
        BaseFloatView hint = FloatViewManager.getInstance().findView(FloatWindowService.TAG_VIRTUAL_ENVIRONMENT_HINT);
        assertNotNull("in-game mode first shows the sandbox hint", hint);
        assertNull(shadowOf(app).getNextStartedActivity());

        hint.findViewById(R.id.common_dialog_btn_pos).performClick();
        idle(100);
        assertNull(FloatViewManager.getInstance().findView(FloatWindowService.TAG_VIRTUAL_ENVIRONMENT_HINT));
        assertNotNull(FloatViewManager.getInstance().findView(FloatWindowService.TAG_LOADING_GAME));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", launched.getComponent().getPackageName());
        assertEquals("com.tencent.mm", EngineMode.getGamePackage());
        assertEquals(FloatWindowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, GameRepository.getInstance().loadUsage("微信", "com.tencent.mm", "1.0").getLaunchCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void installedScanKeepsWeChatAndQqAndShortcutsSurviveRestart() throws Exception {
        install("com.tencent.mm", "微信", true);
        install("com.example.other", "别的应用", true);
        ActivityController<GameLibraryActivity> controller = openLibrary();
        controller.pause().stop().destroy();
        List<GameInfo> recent = GameRepository.getInstance().getRecentGames();
        assertEquals(1, recent.size());
        assertEquals("微信", recent.get(0).label);
        assertEquals("1.0", recent.get(0).versionName);
        assertTrue(GameRepository.getInstance().getShortcutGames().isEmpty());

        GameInfo other = GameRepository.getInstance().getInstalledPackageMap().get("com.example.other");
        GameRepository.getInstance().addGame(other);
        // a rescan of a game on the shortcut list keeps it there
        GameInfo wechat = GameRepository.getInstance().getInstalledPackageMap().get("com.tencent.mm");
        GameRepository.getInstance().addGame(wechat);
        GameRepository.getInstance().recordLaunch(wechat);
        openLibrary().pause().stop().destroy();

        // a new repository (as after a restart) reads the same lists back
        Field instance = GameRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        List<GameInfo> shortcuts = GameRepository.getInstance().getShortcutGames();
        assertEquals(2, shortcuts.size());
        for (GameInfo game : shortcuts) {
            // priority: the order they were added in
            assertEquals(game.packageName.equals("com.example.other") ? 0 : 1, game.priority);
            assertEquals(game.packageName.equals("com.tencent.mm") ? 1 : 0, game.usage.getLaunchCount());
        }

        // uninstalled: gone from the lists, kept in all games
        shadowOf(app.getPackageManager()).removePackage("com.example.other");
        assertEquals(1, GameRepository.getInstance().getShortcutGames().size());
        assertEquals(2, GameRepository.getInstance().getAllGames().size());
    }

    @Test
    public void editScreenSortsByPinyinAddsAndRemovesAndTellsTheLibrary() {
        install("com.example.saiche", "赛车", true);
        install("com.example.ali", "阿狸", true);
        install("com.example.boat", "Boat", true);
        ActivityController<GameLibraryActivity> library = openLibrary();
        RecyclerView libraryList = library.get().findViewById(R.id.recycler_view);
        row(libraryList, R.id.text_app_name, "添加游戏").performClick();
        Intent edit = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(AddGameActivity.class.getName(), edit.getComponent().getClassName());

        ActivityController<AddGameActivity> controller = Robolectric.buildActivity(AddGameActivity.class, edit).setup();
        final RecyclerView list = controller.get().findViewById(R.id.rv_add_game);
        waitFor(() -> rows(list, R.id.text_game_name).size() == 3, 15000);
        assertEquals(Arrays.asList("添加更多本地应用至快捷启动列表", "阿狸", "Boat", "赛车"),
                rows(list, R.id.tv_game_tips, R.id.text_game_name));

        // holding the repository keeps the workers at their writes while two progress floats show
        synchronized (GameRepository.getInstance()) {
            row(list, R.id.text_game_name, "赛车").findViewById(R.id.text_add).performClick();
            row(list, R.id.text_game_name, "阿狸").findViewById(R.id.text_add).performClick();
            assertTrue("progress floats", waitFor(() -> FloatViewManager.getInstance().getViews().size() == 2, 15000));
            assertEquals("添加中", ((TextView) FloatViewManager.getInstance().findView(100002)
                    .findViewById(R.id.dialog_loading_text)).getText().toString());
        }
        // the added section keeps the order in which the two workers wrote
        List<String> bothAdded = Arrays.asList("可进行删除操作", "阿狸", "赛车", "添加更多本地应用至快捷启动列表", "Boat");
        List<String> otherOrder = Arrays.asList("可进行删除操作", "赛车", "阿狸", "添加更多本地应用至快捷启动列表", "Boat");
        assertTrue(waitFor(() -> rows(list, R.id.tv_game_tips, R.id.text_game_name).equals(bothAdded)
                || rows(list, R.id.tv_game_tips, R.id.text_game_name).equals(otherOrder), 15000));
        idle(100);
        assertNull("every progress float closed", FloatViewManager.getInstance().findView(100002));

        row(list, R.id.text_game_name, "赛车").findViewById(R.id.icon_delete).performClick();
        waitFor(() -> ShadowToast.showedToast("删除成功"), 15000);
        idle(100);
        assertEquals(Arrays.asList("可进行删除操作", "阿狸", "添加更多本地应用至快捷启动列表", "Boat", "赛车"),
                rows(list, R.id.tv_game_tips, R.id.text_game_name));

        row(list, R.id.text_game_name, "Boat").findViewById(R.id.text_add).performClick();
        assertTrue(waitFor(() -> rows(list, R.id.tv_game_tips, R.id.text_game_name).equals(
                Arrays.asList("可进行删除操作", "阿狸", "Boat", "添加更多本地应用至快捷启动列表", "赛车")), 15000));
        // leaving the edit screen reloads the library
        controller.pause().stop().destroy();
        waitFor(() -> libraryRows(library.get()).contains("Boat"), 15000);
        assertEquals(Arrays.asList("游戏内模式", "阿狸", "Boat", "添加游戏"), libraryRows(library.get()));
        library.pause().stop().destroy();
    }
}
