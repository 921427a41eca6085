package com.veltevio.spirit.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnoVo.View.WXPayEmptyActivity;
import com.fenbevik.engine.ScriptEngineRunnerProxy;
import com.veltevio.spirit.AppTestBase;
import com.veltevio.spirit.R;
import com.veltevio.spirit.bo.GameInfo;
import com.veltevio.spirit.core.FloatWindowService;
import com.veltevio.spirit.floatview.DefaultFloatView;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.settings.SettingsStore;
import com.veltevio.spirit.web.WebViewJsBridge;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.window.FloatViewManager;
import com.veltevio.stubserver.StubServer;
import com.veltevio.user.model.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Float windows the engine area opens: the web window, the start hints and the float service. */
public class FloatWindowTest extends AppTestBase {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (BaseFloatView view : FloatViewManager.getInstance().getViews()) {
            view.close();
        }
    }

    @After
    public void tearDown() {
        EngineMode.reset();
        UserSession.clearLoginInfo();
    }

    private boolean paying() {
        return new SettingsStore(app).getBoolean("is_paying_script", false);
    }

    @Test
    public void webWindowShowsPageRunsPageCommandsAndHandsWeChatPayOver() throws Exception {
        UserSession.saveLoginInfo(20001, "tester", "", "token", "", "");
        EngineMode.setMode(EngineMode.Mode.IN_GAME);
        runLocalScript("sleep 20000\n");
        assertTrue(waitFor(() -> ScriptEngineRunnerProxy.newInstance(app).isRunning(), 15000));

        final int[] dismissed = new int[1];
        Dialogs.WebViewConfig config = new Dialogs.WebViewConfig();
        config.url = StubServer.baseUrl() + "/web/guide.html";
        config.title = "脚本说明";
        config.setListener(() -> dismissed[0]++);
        BaseFloatView window = FloatViewManager.getInstance().getController().showNow(100003, config);
        assertTrue(window.isShowing());
        assertEquals("脚本说明", ((TextView) window.findViewById(R.id.mid_title)).getText().toString());
        WebView web = (WebView) ((ViewGroup) window.findViewById(R.id.root)).getChildAt(0);
        assertEquals(config.url, shadowOf(web).getLastLoadedUrl());

        // the page's "task list" command opens the task list and stops the script
        WebViewJsBridge.JsInterface bridge = (WebViewJsBridge.JsInterface) shadowOf(web).getJavascriptInterface("spiritBridge");
        bridge.invoke("jumpToTaskList", "{\"taskType\":3}", "");
        idle(100);
        assertEquals("com.veltevio.spirit.module.task.view.activity.TaskListActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(waitFor(() -> !ScriptEngineRunnerProxy.newInstance(app).isRunning(), 15000));

        // logged out, with no app screen in front, the same command asks for login instead
        UserSession.clearLoginInfo();
        bridge.invoke("jumpToTaskList", "{\"taskType\":3}", "");
        idle(100);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.dialog_login_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_title)).getText().toString());
        UserSession.saveLoginInfo(20001, "tester", "", "token", "", "");

        // a WeChat pay link: left to the page while WeChat is missing, else handed to the pay screen
        String pay = "weixin://wap/pay?prepayid=wx1";
        shadowOf(app).checkActivities(true);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay));
        assertNull(shadowOf(app).getNextStartedActivity());
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("weixin");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, filter);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay));
        Intent handOff = shadowOf(app).getNextStartedActivity();
        assertEquals(WXPayEmptyActivity.class.getName(), handOff.getComponent().getClassName());
        assertEquals(pay, handOff.getStringExtra("WX_PAY_PARAMS"));

        // the pay screen opens WeChat, marks paying, and closes when the user comes back
        ActivityController<WXPayEmptyActivity> payScreen = Robolectric.buildActivity(WXPayEmptyActivity.class, handOff).setup();
        assertEquals(pay, shadowOf(payScreen.get()).getNextStartedActivity().getDataString());
        assertTrue(paying());
        payScreen.pause().stop();
        Thread.sleep(600);
        payScreen.restart().start().resume();
        assertTrue("back from WeChat", payScreen.get().isFinishing());
        payScreen.pause().stop().destroy();
        assertFalse(paying());

        // the page's "close" command and the close button both close the window
        bridge.invoke("closeWebView", "", "");
        idle(100);
        assertFalse(window.isShowing());
        assertEquals(1, dismissed[0]);
        window = FloatViewManager.getInstance().getController().showNow(100003, config);
        window.findViewById(R.id.right_img).performClick();
        idle(100);
        assertFalse(window.isShowing());
        assertNull(FloatViewManager.getInstance().findView(100003));
        assertEquals(2, dismissed[0]);
    }

    @Test
    public void startAsksForOverlayPermissionThenShowsLoadingAndTheFloatService() {
        EngineMode.setMode(EngineMode.Mode.SHELL_SERVER);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        GameInfo game = new GameInfo();
        game.packageName = info.packageName;
        shadowOf(app).clearNextStartedActivities();

        // no overlay permission: the hint, "cancel" starts nothing, "go" opens the permission page
        ShadowSettings.setCanDrawOverlays(false);
        EngineMode.start(game);
        BaseFloatView hint = FloatViewManager.getInstance().findView(FloatWindowService.TAG_FLOAT_PERMISSION_HINT);
        assertNotNull(hint);
        assertEquals("开启悬浮窗权限", ((TextView) hint.findViewById(R.id.common_dialog_title)).getText().toString());
        hint.findViewById(R.id.common_dialog_btn_neg).performClick();
        assertFalse(hint.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        EngineMode.start(game);
        FloatViewManager.getInstance().findView(FloatWindowService.TAG_FLOAT_PERMISSION_HINT)
                .findViewById(R.id.common_dialog_btn_pos).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(FloatViewManager.getInstance().findView(FloatWindowService.TAG_FLOAT_PERMISSION_HINT));
        assertNull(shadowOf(app).getNextStartedService());

        // granted: loading float, the game, then the float service takes over
        ShadowSettings.setCanDrawOverlays(true);
        EngineMode.start(game);
        assertNotNull(FloatViewManager.getInstance().findView(FloatWindowService.TAG_LOADING_GAME));
        assertEquals(game.packageName, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatWindowService.class.getName(), start.getComponent().getClassName());

        ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull("foreground notification", notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNull(FloatViewManager.getInstance().findView(FloatWindowService.TAG_LOADING_GAME));
        assertEquals(DefaultFloatView.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(FloatWindowService.isRunning());

        service.destroy();
        assertFalse(FloatWindowService.isRunning());
        assertEquals(DefaultFloatView.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
