package com.veltevio.spirit.setting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.veltevio.spirit.AppTestBase;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.stubserver.StubServer;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserSession;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Shared set-up of the settings-area tests: logged out, no script info cached by an earlier test. */
public abstract class SettingTestBase extends AppTestBase {

    static final int SCRIPT_ID = 10001;

    @Before
    public void resetSession() {
        UserManager.getInstance().refreshUserInfo();
        ScriptInfoManager.getInstance().clearScriptInfo();
        startedIntents();
    }

    /** Script info of the stand-in, as the main screen loads it. */
    static void loadScriptInfo() {
        ScriptInfoManager.getInstance().clearScriptInfo();
        ScriptInfoManager.getInstance().fetchScriptInfo();
        assertTrue("no script info", waitFor(() -> ScriptInfoManager.getInstance().getScriptInfo() != null, 15000));
    }

    /** Signs in an account of the stand-in, as the login screen stores its answer. */
    static long login(String name) {
        long uin = StubServer.addAccount(name, "secret1", "");
        UserSession.saveLoginInfo(uin, name, "", "token", StubServer.baseUrl() + "/files/img/avatar.png", "");
        return uin;
    }

    /** Intents started since the last call (activities and the app alike). */
    static List<Intent> startedIntents() {
        List<Intent> list = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            list.add(intent);
        }
        return list;
    }

    /** The started intent for this activity class or with this action, or null. */
    static Intent started(String classOrAction) {
        for (Intent intent : startedIntents()) {
            if (classOrAction.equals(intent.getAction())
                    || intent.getComponent() != null && classOrAction.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    static boolean toastShown(String text) {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** A view of a list row, after a layout pass. */
    static TextView rowView(RecyclerView list, int position, int id) {
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }
}
