/*
 * Drives the settings screen with StubServer and Robolectric. It covers the account header before
 * and after login, the remaining-time line for each purchase state, the charge row, the volume-key
 * switches, the rows that open other screens, update checks, logout, the version line and the
 * server switch. Each test opens a fresh SettingActivity through open(), which calls idle(100)
 * after setup. Tests that need script data call loadScriptInfo() first, because SettingTestBase
 * clears it before every test. started() and startedIntents() consume the intents they read, so
 * each expected intent can be matched only once.
 */
package com.veltevio.spirit.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.ServerEnvironment;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.function.LongConsumer;

public class SettingActivityTest extends SettingTestBase {

    /**
     * Package prefix for the activity class names; the tests append paths such as
     * "script.view.activity.ScriptWebActivity".
     */
    private static final String PKG = "com.veltevio.spirit.module.";
    /**
     * Preference keys of the two volume-key switches, read back to check what a click stored.
     */
    private static final String KEY_STOP = "IS_STOP_SPIRIT_BY_VOLUME_KEY_OPEN";
    private static final String KEY_HIDE = "IS_HIDE_VIEW_WHEN_RUNNING_AND_SHOW_BY_VOLUME_KEY_SWITCH_OPEN";

    private static SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(100);
        return activity;
    }

    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shown(SettingActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void accountHeaderLoggedOutThenLoginFromIt() {
        SettingActivity s = open();
        assertEquals("点击登录", text(s, R.id.setting_account));
        assertEquals("登录后即可使用脚本", text(s, R.id.setting_script_time));
        assertEquals(View.GONE, shown(s, R.id.setting_logout));
        assertEquals(View.GONE, shown(s, R.id.setting_password));

        // Tapping the header starts the login activity. login() then stores a session the way that
        // screen would, and idle(100) lets the header redraw with the name.
        s.findViewById(R.id.setting_account_background).performClick();
        assertNotNull("login screen not opened", started(UserManager.LOGIN_ACTIVITY));
        login("tester");
        idle(100);
        assertEquals("tester", text(s, R.id.setting_account));
        assertEquals(View.VISIBLE, shown(s, R.id.setting_logout));
        assertEquals(View.VISIBLE, shown(s, R.id.setting_password));
    }

    /** TimeUtils, instrumented here, reads Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "com.veltevio.spirit.time")
    public void remainingTimeFollowsTheTimeTick() {
        // A 120-minute purchase is shown as 2 hours.
        StubServer.setPurchase(login("buyer"), SCRIPT_ID, 120);
        loadScriptInfo();
        SettingActivity s = open();
        assertEquals("剩余：2小时", text(s, R.id.setting_script_time));
        // Robolectric's clock moves on a minute; only the tick redraws.
        SystemClock.setCurrentTimeMillis(TimeUtils.now() + 61000);
        assertEquals("剩余：2小时", text(s, R.id.setting_script_time));
        ShadowLooper.idleMainLooper();
        assertEquals("剩余：1小时59分钟", text(s, R.id.setting_script_time));
    }

    /**
     * Resets StubServer, then applies one purchase state for the logged-in uin, or for 0 when
     * logged out. It then reloads script info and opens a new screen. The reset stops states from
     * earlier calls in the same test from adding up.
     */
    private static SettingActivity withScript(LongConsumer stubState, boolean loggedIn) {
        StubServer.reset();
        stubState.accept(loggedIn ? login("status") : 0);
        loadScriptInfo();
        return open();
    }

    private static String status(LongConsumer stubState, boolean loggedIn) {
        return text(withScript(stubState, loggedIn), R.id.setting_script_time);
    }

    @Test
    public void remainingTimeByPurchaseState() {
        // Cases in order: being logged out overrides a 60-minute purchase; permanent minutes show
        // "permanent"; a 1-hour trial shows the trial time left; no state says the script offers
        // no trial; a scheduled script gives an empty line; a free script shows its label and
        // hides the charge row.
        assertEquals("登录后即可使用脚本", status(uin -> StubServer.setPurchase(uin, SCRIPT_ID, 60), false));
        assertEquals("永久", status(uin -> StubServer.setPurchase(uin, SCRIPT_ID, StubServer.PERMANENT_MINUTES), true));
        assertEquals("剩余试用：1小时", status(uin -> StubServer.setTrial(uin, SCRIPT_ID, 1, 0), true));
        assertEquals("该脚本不提供试用", status(uin -> { }, true));
        assertEquals("", status(uin -> StubServer.setScheduled(SCRIPT_ID, true), true));
        SettingActivity free = withScript(uin -> StubServer.setFree(uin, SCRIPT_ID, true), true);
        assertEquals("免费脚本", text(free, R.id.setting_script_time));
        assertEquals(View.GONE, shown(free, R.id.setting_charge_parent));
    }

    @Test
    public void chargeLogsInFirstThenOpensTheBuyPage() {
        // Charging while logged out goes to login first. Once login() stores the session the buy
        // page opens, so the wait loops until the ScriptWebActivity intent appears.
        loadScriptInfo();
        open().findViewById(R.id.setting_charge).performClick();
        assertNotNull("login screen not opened", started(UserManager.LOGIN_ACTIVITY));
        login("sponsor");
        final Intent[] buy = new Intent[1];
        // The one-element array lets the lambda keep the intent it matched, since started()
        // consumes what it reads.
        assertTrue(waitFor(() -> (buy[0] = started(PKG + "script.view.activity.ScriptWebActivity")) != null, 15000));
        assertTrue(buy[0].getStringExtra("webview_url").endsWith("/web/buy.html?script_id=" + SCRIPT_ID));
    }

    @Test
    public void volumeKeySwitchesAreStoredForTheFloatView() {
        SettingActivity s = open();
        // Both switches are rows built from the common item layout, and their right image is the
        // toggle.
        ImageView stop = s.findViewById(R.id.setting_float_window).findViewById(R.id.common_item_right_img);
        ImageView hide = s.findViewById(R.id.setting_hot_key).findViewById(R.id.common_item_right_img);
        // Turning the stop switch off stores false and shows the off drawable.
        stop.performClick();
        assertFalse(PreferenceUtils.getBoolean(KEY_STOP, true));
        assertEquals(R.drawable.switch_off, shadowOf(stop.getDrawable()).getCreatedFromResId());
        // No intent was started, so switching off asked for no permission.
        assertTrue("permission asked when switching off", startedIntents().isEmpty());

        // Turning the hide switch on stores true, shows the on drawable and opens the
        // overlay-permission setting.
        hide.performClick();
        assertTrue(PreferenceUtils.getBoolean(KEY_HIDE, false));
        assertEquals(R.drawable.switch_on, shadowOf(hide.getDrawable()).getCreatedFromResId());
        assertNotNull(started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
    }

    @Test
    public void rowsOpenTheirScreens() {
        login("rows");
        SettingActivity s = open();
        // The log row is visible only when ScriptConfigManager reports script logging as enabled,
        // so the expected visibility follows that flag.
        assertEquals(ScriptConfigManager.getInstance().isScriptLogEnabled() ? View.VISIBLE : View.GONE,
                shown(s, R.id.setting_script_log));
        int[] rows = {R.id.setting_make_money, R.id.setting_script_font, R.id.setting_script_log,
                R.id.setting_password, R.id.setting_feedback};
        String[] screens = {"task.view.activity.TaskListActivity", "setting.view.activity.ScriptFontActivity",
                "setting.view.activity.ScriptLogActivity", "account.view.activity.ModifyPasswordActivity",
                "setting.view.activity.FeedbackActivity"};
        // rows and screens are matched by index: clicking rows[i] must start the activity named
        // screens[i].
        for (int i = 0; i < rows.length; i++) {
            s.findViewById(rows[i]).performClick();
            assertNotNull(screens[i], started(PKG + screens[i]));
        }

        // The engine check opens a floating view found in FloatViewManager by id 110003, not an
        // activity; the view is closed before the test ends.
        s.findViewById(R.id.setting_script_check).performClick();
        idle(100);
        assertNotNull("engine-mode popup", FloatViewManager.getInstance().findView(110003));
        FloatViewManager.getInstance().findView(110003).close();
    }

    @Test
    public void checkForUpdateShowsTheDialogAndTheRedDot() {
        SettingActivity s = open();
        View dot = s.findViewById(R.id.setting_update).findViewById(R.id.common_item_red_dot);
        assertEquals(View.GONE, dot.getVisibility());
        // With no update published, the check shows the up-to-date toast and the dot stays hidden.
        s.findViewById(R.id.setting_update).performClick();
        assertTrue(toastShown("已经是最新版本"));
        assertEquals(View.GONE, dot.getVisibility());

        // After StubServer publishes version 9.9.9, the next check shows the red dot and starts
        // ApkUpdateActivity.
        StubServer.publishUpdate(99, "9.9.9", "新版本", false);
        s.findViewById(R.id.setting_update).performClick();
        assertTrue(waitFor(() -> dot.getVisibility() == View.VISIBLE, 15000));
        assertNotNull("update dialog", started(PKG + "common.view.activity.ApkUpdateActivity"));
    }

    @Test
    public void logoutAsksFirstThenEndsSessionAndEngineMode() {
        login("leaver");
        // Shell-server mode is set so the test can see logout reset it to IN_GAME.
        EngineMode.setMode(EngineMode.Mode.SHELL_SERVER);
        SettingActivity s = open();
        s.findViewById(R.id.setting_logout).performClick();
        // The negative button cancels, so the session is kept.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_neg).performClick();
        assertTrue(UserSession.isLogin());

        s.findViewById(R.id.setting_logout).performClick();
        // The positive button logs out. The header then returns to the log-in prompt and the
        // logout row is hidden.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_pos).performClick();
        idle(100);
        assertFalse(UserSession.isLogin());
        assertEquals(EngineMode.Mode.IN_GAME, EngineMode.getMode());
        assertEquals("点击登录", text(s, R.id.setting_account));
        assertEquals(View.GONE, shown(s, R.id.setting_logout));
    }

    @Test
    public void versionLineShowsChannelVersionAndEngine() {
        String version = text(open(), R.id.setting_version);
        // The line starts with the channel, version and engine version, then a newline and the
        // device resolution, which is not compared.
        assertTrue(version, version.startsWith("渠道 100 版本 1.0.0 引擎 " + ScriptEngineUpdater.getVersionInfo() + "\n本机分辨率 "));
    }

    @Test
    public void serverSwitchStoresTheChoiceAndRestartsTheApp() {
        // testConfigOverride makes the server-switch button available. The finally block restores
        // both flags and clears recorded kills so later tests see the default environment.
        ServerEnvironment.testConfigOverride = true;
        try {
            SettingActivity s = open();
            TextView button = s.findViewById(R.id.test_switch_server);
                // The button names the production server as the current one.
                assertEquals("切换正式/测试（当前为：正服）", button.getText().toString());
            button.performClick();
            // The click stores the test-server choice, starts SplashActivity with CLEAR_TOP,
            // finishes this screen and kills the process, which ShadowProcess records.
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
