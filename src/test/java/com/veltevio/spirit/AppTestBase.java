package com.veltevio.spirit;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.veltevio.spirit.agreement.ServerEnvironment;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.script4.ScriptRunner;
import com.veltevio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Starts the stand-in server for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startServer() {
        ServerEnvironment.setServerBase(StubServer.start());
    }

    /** Each test gets new directories, SpiritStorageConfig keeps the first: point storage there again. */
    @Before
    public void keepWorkDir() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(SpiritStorageConfig.rootDir, "../../..").normalize());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** ScriptRunner keeps the application it was made with: each test gets one with its own receiver. */
    @Before
    public void newScriptRunner() throws Exception {
        Field runner = ScriptRunner.class.getDeclaredField("sInstance");
        runner.setAccessible(true);
        runner.set(null, null);
    }

    /** Runs a local script (id 0, no licence; null: no file) as the app does, by ScriptRunner's run broadcast. */
    public static void runLocalScript(String text) throws IOException {
        File file = new File(ScriptRunner.getScriptPath(0));
        file.getParentFile().mkdirs();
        if (text == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        EngineMode.getService();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScriptRunner.ACTION_SCRIPT_UI_ALT)
                .putExtra(ScriptRunner.EXTRA_COMMAND, "run").putExtra(ScriptRunner.EXTRA_SCRIPT_ID, 0));
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Runs the main looper (and lets worker threads answer) until the condition holds; false on time-out. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(20);
            }
            return condition.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the given time pass on the main looper while worker threads run. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
