package com.veltevio.spirit.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.AppTestBase;
import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.module.script.view.activity.MainActivity;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.FloatViewManager;
import com.veltevio.stubserver.StubServer;
import com.veltevio.user.model.UserSession;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Test-only setup of the main-screen area: singletons and files that outlive one test are reset. */
public abstract class MainTestBase extends AppTestBase {

    @Before
    public void resetAppState() throws Exception {
        if (System.getenv("T_MAIN_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        for (Class<?> c : new Class<?>[]{ScriptConfigManager.class, ScriptInfoManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        UserSession.clearLoginInfo();
        new File(SpiritStorageConfig.splashConfigFile).delete();
        for (BaseFloatView view : FloatViewManager.getInstance().getViews()) {
            view.close();
        }
    }

    static int scriptId() {
        return ScriptConfigManager.getInstance().getScriptId();
    }

    /** Signs in through the account request, as the login screen does. */
    static void login() {
        StubServer.addAccount("tester01", "pass1234", "13800000001");
        assertTrue(LoginRequests.loginWithPassword("tester01", "pass1234", null));
        assertTrue("not signed in", waitFor(UserSession::isLoggedIn, 10000));
    }

    /** MainActivity started and filled from the stand-in. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = main.findViewById(R.id.main_text_script_name);
        assertTrue("main screen not filled", waitFor(() -> name.getText().length() > 0, 10000));
        return main;
    }

    static void click(View v) {
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(android.app.Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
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

    static Intent startedOf(Class<?> activity) {
        for (Intent i : started()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                return i;
            }
        }
        return null;
    }

    static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
