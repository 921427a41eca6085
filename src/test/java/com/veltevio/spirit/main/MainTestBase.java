/*
 * Shared setup and helpers for the main-screen tests. Before each test it sets the device clock to
 * now, clears the two script manager singletons and the login, turns ButterKnife's click debounce
 * flag back on and deletes the splash cache file; after each test it closes every float window and
 * drains the main looper. The static helpers drive the app the way a user would: log a StubServer
 * account in, start MainActivity, click views and idle the looper, read texts and visibilities,
 * and collect the activities the app started. Every helper that waits goes through await, so a
 * condition that is not met within the limit fails the test.
 */
package com.veltevio.spirit.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.*;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.module.script.view.activity.MainActivity;
import com.veltevio.spirit.script3.*;
import com.veltevio.spirit.window.*;
import com.veltevio.stubserver.StubServer;
import com.veltevio.user.model.UserSession;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.Predicate;

/** Resets what outlives a test (singletons, storage paths, splash cache); a supported 720x1280 screen. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class MainTestBase extends AppTestBase {

    @Before
    public void resetAppState() throws Exception {
        // the device clock reads today (Robolectric starts it at 1970), as the day rules need
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // Nulls the static instance fields by reflection, so managers an earlier test left behind
        // are not reused by this one.
        setStatic(ScriptConfigManager.class, "instance", null);
        setStatic(ScriptInfoManager.class, "instance", null);
        // a click's re-enable may have been dropped with an earlier test's looper
        setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        // Login and the splash cache outlive a test, so both are cleared here; File.delete returns
        // false rather than throwing when the file is absent, so a test that never wrote the cache
        // is not affected.
        UserSession.clearLoginInfo();
        new File(SpiritStorageConfig.splashConfigFile).delete();
    }

    /**
     * Writes a static field by reflection; setAccessible lets it reach private fields, and the
     * null target is what makes set act on the static field. getDeclaredField searches only the
     * given class, so a misspelled or inherited field throws NoSuchFieldException.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Float windows close while this test's looper runs. */
    @After
    public void closeFloatViews() {
        // Closes every float view the manager still holds, so a window opened in this test does
        // not turn up in the next test's findView.
        for (BaseFloatView view : FloatViewManager.getInstance().getViews()) {
            view.close();
        }
        // Idling runs the work these closes posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails the test unless waitFor reports the condition true within the limit of 15000 passed to
     * it.
     */
    static void await(java.util.concurrent.Callable<Boolean> condition) {
        assertTrue(waitFor(condition, 15000));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static int scriptId() {
        return ScriptConfigManager.getInstance().getScriptId();
    }

    /**
     * Registers a fresh account on StubServer and logs in with its password. The callback is left
     * empty because success is judged by waiting on UserSession.isLoggedIn; the assertion only
     * checks that loginWithPassword returned true. Returns the uin that addAccount gave.
     */
    static long login() {
        long uin = StubServer.addAccount("tester01", "pass1234", "");
        assertTrue(LoginRequests.loginWithPassword("tester01", "pass1234", new LoginRequests.LoginCallback() {
            public void onLoginSuccess() {}
            public void onLoginError(int errorCode) {}
        }));
        await(UserSession::isLoggedIn);
        return uin;
    }

    static MainActivity startMain() {
        // setup takes the activity through create, start and resume; waiting until the script name
        // view has text gives the screen's load time to finish before callers inspect it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> text(main, R.id.main_text_script_name).length() > 0);
        return main;
    }

    static void click(View v) {
        // performClick returns false when no click listener ran, so the assertion catches a view
        // that ignores clicks; idling then runs whatever the click posted to the main looper.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static String urlOf(Class<?> activity) {
        // When no matching activity was started, startedOf returns null and this call throws
        // NullPointerException.
        return startedOf(activity).getStringExtra("webview_url");
    }

    static String text(View v) {
        // The cast fails on a view that is not a TextView; String.valueOf turns a null text into
        // "null" instead of throwing.
        return String.valueOf(((TextView) v).getText());
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    static String text(Dialog d, int id) {
        return text(d.findViewById(id));
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Every activity started since the last call, oldest first. */
    static List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        Intent i;
        // getNextStartedActivity removes and returns the most recent start, so inserting each at
        // index 0 turns newest-first into oldest-first. The queue is left empty, so the next call
        // returns only later starts.
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
            list.add(0, i);
        }
        return list;
    }

    static Predicate<Intent> is(Class<?> activity) {
        // Matches on the component's class name, so intents that carry no explicit component, such
        // as install or home intents, never match.
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName());
    }

    static Intent startedOf(Class<?> activity) {
        // Drains every pending start and keeps only the oldest match, or null; the other starts in
        // that batch are discarded.
        return started().stream().filter(is(activity)).findFirst().orElse(null);
    }

    /** Activities started until a matching one is, and that one. */
    static Intent waitStarted(Predicate<Intent> which, List<Intent> seen) {
        // Each poll drains new starts into seen, which the caller owns, so starts that came before
        // the match remain available to the caller afterwards.
        await(() -> seen.addAll(started()) | seen.stream().anyMatch(which));
        return seen.stream().filter(which).findFirst().get();
    }

    static Intent waitStarted(Class<?> activity) {
        return waitStarted(is(activity), new ArrayList<>());
    }

    /**
     * Registers a launcher activity named pkg + ".Main" with a MAIN/LAUNCHER filter on the shadow
     * package manager, so the app can find the package and launch it.
     */
    static void installApp(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static void setNetwork(boolean on) {
        // Changes the state of the current active NetworkInfo in place, so an active network info
        // must be present.
        shadowOf(app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo())
                .setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
