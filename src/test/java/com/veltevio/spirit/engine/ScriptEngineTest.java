package com.veltevio.spirit.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenbevik.engine.ScriptEngineRunnerProxy;
import com.veltevio.spirit.AppTestBase;
import com.veltevio.spirit.R;
import com.veltevio.spirit.floatbase.AbstractFloatView;
import com.veltevio.spirit.floatview.DefaultFloatView;
import com.veltevio.spirit.ingame.InGameDataProvider;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.screenshot.ScreenCaptureActivity;
import com.veltevio.spirit.screenshot.ScreenshotManager;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.script4.ScriptRunner;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.FloatViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The small float point runs scripts on the stand-in engine: local ones, and the configured one behind the licence. */
public class ScriptEngineTest extends AppTestBase {

    private ServiceController<DefaultFloatView> service;
    private DefaultFloatView point;

    @Before
    public void setUp() {
        EngineMode.setMode(EngineMode.Mode.SHELL_SERVER);
        service = Robolectric.buildService(DefaultFloatView.class).create().startCommand(0, 1);
        point = service.get();
    }

    @After
    public void tearDown() throws Exception {
        EngineMode.getService().stopScript();
        waitFor(() -> point.getState() == AbstractFloatView.STATE_IDLE, 15000);
        service.destroy();
        InGameDataProvider.getInstance().release();
        EngineMode.reset();
    }

    private void tap() {
        point.getFloatWindow().findViewById(R.id.float_point_button).performClick();
    }

    private boolean stateIs(int state) {
        return waitFor(() -> point.getState() == state, 15000);
    }

    private void volumeKey() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 4));
        idle(100);
    }

    private String buttonText() {
        return ((TextView) point.getFloatWindow().findViewById(R.id.float_point_button)).getText().toString();
    }

    @Test
    public void localScriptRunsTapStopsHideAsksFirstVolumeKeyStopsAndShows() throws IOException {
        assertEquals("开始", buttonText());
        runLocalScript("log hi\nsleep 20000\n");
        assertTrue("SCRIPT_RUN_SUCCESS", stateIs(AbstractFloatView.STATE_RUNNING));
        assertEquals("停止", buttonText());
        tap();
        assertTrue("SCRIPT_RUN_END", stateIs(AbstractFloatView.STATE_IDLE));
        assertEquals("开始", buttonText());

        // hide while running: the dialog first; "don't show again" hides and is kept
        runLocalScript("sleep 20000\n");
        assertTrue(stateIs(AbstractFloatView.STATE_RUNNING));
        point.getFloatWindow().findViewById(R.id.float_point_hide).performClick();
        idle(100);
        BaseFloatView dialog = FloatViewManager.getInstance().findView(100001);
        assertNotNull("hide asks first", dialog);
        dialog.findViewById(R.id.common_dialog_btn_neg).performClick();
        idle(100);
        assertFalse(point.isFloatViewShowing());
        assertTrue(PreferenceUtils.getBoolean("NEVER_SHOW_HIDE_SPIRIT_DIALOG", false));
        assertEquals("still running while hidden", AbstractFloatView.STATE_RUNNING, point.getState());

        // the volume key stops the script and brings the point back, idle
        volumeKey();
        assertTrue(waitFor(() -> point.isFloatViewShowing(), 15000));
        assertTrue(stateIs(AbstractFloatView.STATE_IDLE));
        assertTrue(waitFor(() -> !ScriptEngineRunnerProxy.newInstance(RuntimeEnvironment.getApplication()).isRunning(), 15000));

        // hidden again without the dialog once "don't show again" was chosen
        point.getFloatWindow().findViewById(R.id.float_point_hide).performClick();
        idle(100);
        assertFalse(point.isFloatViewShowing());
        assertNull(FloatViewManager.getInstance().findView(100001));
    }

    @Test
    public void autoHiddenPointComesBackAndGoesAgainByVolumeKey() throws IOException {
        PreferenceUtils.putBoolean("IS_HIDE_VIEW_WHEN_RUNNING_AND_SHOW_BY_VOLUME_KEY_SWITCH_OPEN", true);
        PreferenceUtils.putBoolean("IS_STOP_SPIRIT_BY_VOLUME_KEY_OPEN", false);
        runLocalScript("sleep 20000\n");
        assertTrue(stateIs(AbstractFloatView.STATE_RUNNING));
        assertFalse("hidden while running", point.isFloatViewShowing());
        volumeKey();
        assertTrue(point.isFloatViewShowing());
        assertEquals("停止", buttonText());
        volumeKey();
        assertFalse(point.isFloatViewShowing());
        assertEquals("the key did not stop the script", AbstractFloatView.STATE_RUNNING, point.getState());
    }

    @Test
    public void configuredScriptEndsInLicenceRefusalAndMissingLocalFileInError() throws IOException {
        tap();
        assertTrue(waitFor(() -> ShadowToast.showedToast("脚本校验未通过：没有有效的许可证"), 15000));
        assertTrue(stateIs(AbstractFloatView.STATE_IDLE));
        assertFalse("refused script files are deleted",
                new File(ScriptRunner.getScriptPath(ScriptConfigManager.getInstance().getScriptId())).exists());

        runLocalScript(null);
        assertTrue(waitFor(() -> ShadowToast.showedToast("脚本文件不存在"), 15000));
        assertTrue(stateIs(AbstractFloatView.STATE_IDLE));
    }

    @Test
    public void inGameModeAsksForScreenCaptureBeforeRunning() {
        EngineMode.setMode(EngineMode.Mode.IN_GAME);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap();
        Intent consent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScreenCaptureActivity.class.getName(), consent.getComponent().getClassName());
        assertTrue(consent.hasExtra("INTENT_KEY_ORIENTATION"));

        ActivityController<ScreenCaptureActivity> screen = Robolectric.buildActivity(ScreenCaptureActivity.class, consent).create();
        Intent ask = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // refused: asked again
        shadowOf(screen.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertNotNull(shadowOf(screen.get()).getNextStartedActivityForResult());
        assertEquals(AbstractFloatView.STATE_LOADING, point.getState());

        // granted: the screenshot manager mirrors the screen into its display, the configured script asks the licence host
        shadowOf(screen.get()).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtras(projectionGrant()));
        assertTrue(screen.get().isFinishing());
        assertTrue(waitFor(() -> ScreenshotManager.getInstance().getWidth() > 0, 15000));
        boolean mirrored = false;
        for (Display display : ((DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            mirrored |= "ScreenRecorder-display".equals(display.getName());
        }
        assertTrue("virtual display", mirrored);

        // every capture answers: five without a frame at once, the sixth after reading the reader, one with the screen off
        List<Boolean> answers = new ArrayList<>();
        String png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png").getPath();
        for (int i = 0; i < 6; i++) {
            InGameDataProvider.getInstance().takeScreenshot(png, 0, (path, ok) -> answers.add(ok));
        }
        assertEquals(6, answers.size());
        Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setState(Display.STATE_OFF);
        InGameDataProvider.getInstance().takeScreenshot(png, 0, (path, ok) -> answers.add(ok));
        shadowOf(display).setState(Display.STATE_ON);
        assertEquals(Collections.nCopies(7, false), answers);
        assertTrue(waitFor(() -> ShadowToast.showedToast("脚本校验未通过：没有有效的许可证"), 15000));
    }

    /** The system's answer to the consent screen: a projection binder that accepts every call. */
    private static Bundle projectionGrant() {
        final Class<?> type;
        try {
            type = Class.forName("android.media.projection.IMediaProjection");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        final Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                        (proxy, method, args) -> method.getName().equals("asBinder") ? this
                                : method.getReturnType() == boolean.class ? Boolean.TRUE
                                : method.getReturnType() == int.class ? Integer.valueOf(args == null ? 0 : (Integer) args[0]) : null);
            }
        };
        Bundle bundle = new Bundle();
        bundle.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return bundle;
    }
}
