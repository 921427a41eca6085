package com.veltevio.spirit.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.*;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.AppTestBase;
import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.module.script.view.activity.MainActivity;
import com.veltevio.spirit.script3.*;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.FloatViewManager;
import com.veltevio.stubserver.StubServer;
import com.veltevio.user.model.UserSession;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.*;

/**
 * Test-only setup of the main-screen area: what outlives one test (singletons, storage paths, the
 * splash cache) is reset. A 720x1280 screen, which the script supports: no resolution tip.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class MainTestBase extends AppTestBase {

    @Before
    public void resetAppState() throws Exception {
        // the device clock reads today (Robolectric starts it at 1970), as the day rules need
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        for (Class<?> c : new Class<?>[]{ScriptConfigManager.class, ScriptInfoManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        UserSession.clearLoginInfo();
        // each test gets new directories, SpiritStorageConfig keeps the first: point storage there again
        String current = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        String cached = new File(SpiritStorageConfig.rootDir).getAbsolutePath();
        int suffix = current.length() - Environment.getExternalStoragePublicDirectory(null).getAbsolutePath().length();
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(cached.substring(0, cached.length() - suffix)));
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        new File(SpiritStorageConfig.splashConfigFile).delete();
    }

    /** Float windows are closed while this test's looper still runs. */
    @After
    public void closeFloatViews() {
        for (BaseFloatView view : FloatViewManager.getInstance().getViews()) {
            view.close();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int scriptId() {
        return ScriptConfigManager.getInstance().getScriptId();
    }

    /** Signs in through the account request, as the login screen does. */
    static void login() {
        StubServer.addAccount("tester01", "pass1234", "");
        assertTrue(LoginRequests.loginWithPassword("tester01", "pass1234", new LoginRequests.LoginCallback() {
            public void onLoginSuccess() {
            }

            public void onLoginError(int errorCode) {
            }
        }));
        assertTrue("not signed in", waitFor(UserSession::isLoggedIn, 10000));
    }

    /** MainActivity started and filled from the stand-in. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("main screen not filled", waitFor(() -> text(main, R.id.main_text_script_name).length() > 0, 10000));
        return main;
    }

    static void click(View v) {
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View v) {
        return String.valueOf(((TextView) v).getText());
    }

    static String text(android.app.Activity a, int id) {
        return text(a.findViewById(id));
    }

    static String text(android.app.Dialog d, int id) {
        return text(d.findViewById(id));
    }

    /** Every activity started since the last call, oldest first. */
    static List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            list.add(0, i);
        }
        return list;
    }

    static boolean is(Intent i, Class<?> activity) {
        return i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName());
    }

    static Intent startedOf(Class<?> activity) {
        return started().stream().filter(i -> is(i, activity)).findFirst().orElse(null);
    }

    /** Every activity started until one that matches is; fails when none is. */
    static List<Intent> waitOpened(java.util.function.Predicate<Intent> which) {
        List<Intent> seen = new ArrayList<>();
        assertTrue("not started", waitFor(() -> seen.addAll(started()) | seen.stream().anyMatch(which), 10000));
        return seen;
    }

    static Intent waitStarted(Class<?> activity) {
        return waitOpened(i -> is(i, activity)).stream().filter(i -> is(i, activity)).findFirst().get();
    }

    /** An installed app with a launcher activity. */
    static void installApp(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
