package com.veltevio.spirit.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.ServerEnvironment;
import com.veltevio.spirit.module.script.view.activity.MainActivity;
import com.veltevio.spirit.module.setting.view.activity.SettingActivity;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.script4.ScriptEngineUpdater;
import com.veltevio.spirit.time.TimeUtils;
import com.veltevio.spirit.window.FloatViewManager;
import com.veltevio.stubserver.StubServer;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingActivityTest extends SettingTestBase {

    private static final String PKG = "com.veltevio.spirit.module.";

    private static SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(100);
        return activity;
    }

    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(SettingActivity activity, int id, int child) {
        return activity.findViewById(id).findViewById(child);
    }

    @Test
    public void mainScreenSettingsButtonOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(200);
        startedIntents();
        main.findViewById(R.id.main_button_setting).performClick();
        assertNotNull(started(SettingActivity.class.getName()));
    }

    @Test
    public void accountHeaderLoggedOutThenLoginFromIt() {
        SettingActivity s = open();
        assertEquals(s.getString(R.string.click_to_login), text(s, R.id.setting_account));
        assertEquals(s.getString(R.string.login_to_use_script), text(s, R.id.setting_script_time));
        assertEquals(View.GONE, s.findViewById(R.id.setting_logout).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.setting_password).getVisibility());

        s.findViewById(R.id.setting_account_background).performClick();
        assertNotNull("login screen not opened", started(UserManager.LOGIN_ACTIVITY));
        login("tester");
        idle(100);
        assertEquals("tester", text(s, R.id.setting_account));
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_logout).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_password).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_normal_divider).getVisibility());
    }

    @Test
    public void remainingTimeFollowsTheTimeTick() {
        StubServer.setPurchase(SCRIPT_ID, 120);
        loadScriptInfo();
        login("buyer");
        SettingActivity s = open();
        assertEquals("剩余：2小时", text(s, R.id.setting_script_time));
        // The clock moves on a minute (server time); only the tick redraws.
        TimeUtils.setServerTime(System.currentTimeMillis() + 61000);
        try {
            assertEquals("剩余：2小时", text(s, R.id.setting_script_time));
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
            assertEquals("剩余：1小时59分钟", text(s, R.id.setting_script_time));
        } finally {
            TimeUtils.setServerTime(System.currentTimeMillis());
        }
    }

    private static String statusText(Runnable stubState, boolean loggedIn) {
        StubServer.reset();
        stubState.run();
        loadScriptInfo();
        if (loggedIn && !UserSession.isLogin()) {
            login("status");
        }
        return text(open(), R.id.setting_script_time);
    }

    @Test
    public void remainingTimeByPurchaseState() {
        assertEquals("登录后即可使用脚本", statusText(() -> StubServer.setPurchase(SCRIPT_ID, 60), false));
        assertEquals("永久", statusText(() -> StubServer.setPurchase(SCRIPT_ID, StubServer.PERMANENT_MINUTES), true));
        assertEquals("剩余试用：1小时", statusText(() -> StubServer.setTrial(SCRIPT_ID, 1, 0), true));
        assertEquals("剩余试用：30分钟", statusText(() -> {
            StubServer.setTrial(SCRIPT_ID, 1, 0);
            StubServer.startTrial(SCRIPT_ID, 30);
        }, true));
        assertEquals("该脚本不提供试用", statusText(() -> { }, true));
        assertEquals("", statusText(() -> StubServer.setScheduled(SCRIPT_ID, true), true));
        assertEquals("免费脚本", statusText(() -> StubServer.setFree(SCRIPT_ID, true), true));
        SettingActivity free = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, free.findViewById(R.id.setting_charge_parent).getVisibility());
    }

    @Test
    public void chargeLogsInFirstThenOpensTheBuyPage() {
        loadScriptInfo();
        SettingActivity s = open();
        s.findViewById(R.id.setting_charge).performClick();
        assertNotNull("login screen not opened", started(UserManager.LOGIN_ACTIVITY));
        login("sponsor");
        final Intent[] buy = new Intent[1];
        assertTrue(waitFor(() -> (buy[0] = started(PKG + "script.view.activity.ScriptWebActivity")) != null, 10000));
        assertTrue(buy[0].getStringExtra("webview_url").endsWith("/web/buy.html?script_id=" + SCRIPT_ID));
    }

    @Test
    public void volumeKeySwitchesAreStoredForTheFloatView() {
        SettingActivity s = open();
        ImageView stop = (ImageView) row(s, R.id.setting_float_window, R.id.common_item_right_img);
        ImageView hide = (ImageView) row(s, R.id.setting_hot_key, R.id.common_item_right_img);
        assertEquals(R.drawable.switch_on, shadowOf(stop.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.switch_off, shadowOf(hide.getDrawable()).getCreatedFromResId());

        stop.performClick();
        assertFalse(PreferenceUtils.getBoolean("IS_STOP_SPIRIT_BY_VOLUME_KEY_OPEN", true));
        assertEquals(R.drawable.switch_off, shadowOf(stop.getDrawable()).getCreatedFromResId());
        assertTrue("no permission asked when switching off", startedIntents().isEmpty());

        hide.performClick();
        assertTrue(PreferenceUtils.getBoolean("IS_HIDE_VIEW_WHEN_RUNNING_AND_SHOW_BY_VOLUME_KEY_SWITCH_OPEN", false));
        assertEquals(R.drawable.switch_on, shadowOf(hide.getDrawable()).getCreatedFromResId());
        List<Intent> asked = startedIntents();
        assertEquals(1, asked.size());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.get(0).getAction());

        stop.performClick();
        assertTrue(PreferenceUtils.getBoolean("IS_STOP_SPIRIT_BY_VOLUME_KEY_OPEN", false));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, startedIntents().get(0).getAction());
    }

    @Test
    public void rowsOpenTheirScreens() {
        login("rows");
        SettingActivity s = open();
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_make_money).getVisibility());
        s.findViewById(R.id.setting_make_money).performClick();
        assertNotNull("task list", started(PKG + "task.view.activity.TaskListActivity"));
        s.findViewById(R.id.setting_script_font).performClick();
        assertNotNull("font manager", started(PKG + "setting.view.activity.ScriptFontActivity"));
        assertEquals(ScriptConfigManager.getInstance().isScriptLogEnabled() ? View.VISIBLE : View.GONE,
                s.findViewById(R.id.setting_script_log).getVisibility());
        s.findViewById(R.id.setting_script_log).performClick();
        assertNotNull("script log", started(PKG + "setting.view.activity.ScriptLogActivity"));
        s.findViewById(R.id.setting_password).performClick();
        assertNotNull("change password", started(PKG + "account.view.activity.ModifyPasswordActivity"));
        s.findViewById(R.id.setting_feedback).performClick();
        assertNotNull("feedback", started(PKG + "setting.view.activity.FeedbackActivity"));

        s.findViewById(R.id.setting_script_check).performClick();
        idle(100);
        assertNotNull("engine-mode popup", FloatViewManager.getInstance().findView(110003));
        FloatViewManager.getInstance().findView(110003).close();
    }

    @Test
    public void checkForUpdateShowsTheDialogAndTheRedDot() {
        SettingActivity s = open();
        View dot = row(s, R.id.setting_update, R.id.common_item_red_dot);
        assertEquals(View.GONE, dot.getVisibility());
        s.findViewById(R.id.setting_update).performClick();
        assertTrue(waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.GONE, dot.getVisibility());

        StubServer.publishUpdate(99, "9.9.9", "新版本", false);
        s.findViewById(R.id.setting_update).performClick();
        assertTrue(waitFor(() -> dot.getVisibility() == View.VISIBLE, 10000));
        assertNotNull("update dialog", started(PKG + "common.view.activity.ApkUpdateActivity"));
        assertFalse(s.isLoadingDialogShowing());
    }

    @Test
    public void logoutAsksFirstThenEndsSessionAndEngineMode() {
        login("leaver");
        EngineMode.setMode(EngineMode.Mode.SHELL_SERVER);
        SettingActivity s = open();
        s.findViewById(R.id.setting_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_neg).performClick();
        assertTrue(UserSession.isLogin());

        s.findViewById(R.id.setting_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_pos).performClick();
        idle(100);
        assertFalse(UserSession.isLogin());
        assertEquals(EngineMode.Mode.IN_GAME, EngineMode.getMode());
        assertEquals(s.getString(R.string.click_to_login), text(s, R.id.setting_account));
        assertEquals(View.GONE, s.findViewById(R.id.setting_logout).getVisibility());
    }

    @Test
    public void versionLineShowsChannelVersionAndEngine() {
        String version = text(open(), R.id.setting_version);
        assertTrue(version, version.startsWith("渠道 100 版本 1.0.0 引擎 " + ScriptEngineUpdater.getVersionInfo() + "\n本机分辨率 "));
    }

    @Test
    public void serverSwitchStoresTheChoiceAndRestartsTheApp() {
        ServerEnvironment.testConfigOverride = true;
        try {
            SettingActivity s = open();
            TextView button = s.findViewById(R.id.test_switch_server);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals("切换正式/测试（当前为：正服）", button.getText().toString());
            button.performClick();
            assertTrue(PreferenceUtils.getBoolean(ServerEnvironment.PREF_TEST_SERVER, false));
            Intent launch = started(PKG + "script.view.activity.SplashActivity");
            assertNotNull("launch intent not started", launch);
            assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(s.isFinishing());
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            ServerEnvironment.testConfigOverride = false;
            ServerEnvironment.testEnvironment = false;
            ShadowProcess.clearKilledProcesses();
        }
    }
}
