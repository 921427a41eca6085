/*
 * Checks the script-log screen for a local script with id 0. When there is no log file, or a
 * directory sits at its path, the screen shows the no-log empty state and hides the share button.
 * After a script writes lines, the screen shows the text and shares the file as a content URI with
 * read permission. The @Before step writes ScriptConfigManager's private scriptId and derives the
 * log path from LogFormats.scriptLogFormat, so both tests use the same file.
 */
package com.veltevio.spirit.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.config.LogFormats;
import com.veltevio.spirit.module.setting.view.activity.ScriptLogActivity;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.view.titlebar.StateLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class ScriptLogActivityTest extends SettingTestBase {

    private File log;

    /** The app configured with a local script (id 0), which runs without the licence host. */
    @Before
    public void localScriptNoLog() throws Exception {
        // The private field is set by reflection on the singleton instance.
        Field id = ScriptConfigManager.class.getDeclaredField("scriptId");
        id.setAccessible(true);
        id.set(ScriptConfigManager.getInstance(), 0);
        // Locale.ENGLISH formats the id as ASCII digits whatever the default locale is.
        log = new File(String.format(Locale.ENGLISH, LogFormats.scriptLogFormat, 0));
        log.delete();
        // The parent directory must exist so the script can write the log and the first test can
        // create a directory at its path.
        log.getParentFile().mkdirs();
    }

    /**
     * Builds the activity and waits until the state layout reaches the expected state. For
     * CLICK_NONE it also requires non-empty content, so callers can read the text right away.
     */
    private static ScriptLogActivity openAndWait(StateLayout.State expected) {
        ScriptLogActivity a = Robolectric.buildActivity(ScriptLogActivity.class).setup().get();
        StateLayout state = a.findViewById(R.id.script_log_state_layout);
        TextView content = a.findViewById(R.id.script_log_content);
        assertTrue(waitFor(() -> state.getState() == expected
                && (expected != StateLayout.State.CLICK_NONE || content.getText().length() > 0), 15000));
        return a;
    }

    @Test
    public void noLogOrUnreadableLogShowsTheEmptyState() {
        // On the first pass no file exists; on the second pass a directory stands at the log path
        // and cannot be read as text. Both passes must end in CLICK_NO_DATA.
        for (boolean unreadable : new boolean[]{false, true}) {
            if (unreadable) {
                assertTrue(log.mkdir());
            }
            ScriptLogActivity a = openAndWait(StateLayout.State.CLICK_NO_DATA);
            StateLayout state = a.findViewById(R.id.script_log_state_layout);
            assertEquals(a.getString(R.string.state_no_log),
                    ((TextView) state.findViewById(R.id.widget_state_layout_text)).getText().toString());
            assertEquals(View.GONE, a.findViewById(R.id.right_text).getVisibility());
        }
        // Removes the empty directory made for the second pass.
        log.delete();
    }

    @Test
    public void showsWhatTheScriptLoggedAndSharesItThroughAContentUri() throws Exception {
        String text = "脚本开始\n脚本结束\n";
        runLocalScript("log 脚本开始\nsleep 10\nlog 脚本结束\n");
        // Waits for the UTF-8 byte length of the text: each line has four CJK characters of three
        // bytes plus a newline, so 13 × 2 = 26 bytes. This ensures both lines are written before
        // the screen reads the file.
        assertTrue(waitFor(() -> log.length() == text.getBytes(StandardCharsets.UTF_8).length, 15000));
        ScriptLogActivity a = openAndWait(StateLayout.State.CLICK_NONE);
        assertEquals(text, ((TextView) a.findViewById(R.id.script_log_content)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.right_text).getVisibility());

        a.findViewById(R.id.right_text).performClick();
        Intent share = started(Intent.ACTION_SEND);
        assertNotNull("nothing shared", share);
        assertEquals("text/plain", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The receiver gets read access through the grant flag, not a file path.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The authority is the package name plus ".fileprovider", and the URI path ends in the log
        // directory and the file name.
        assertEquals(a.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/log/" + log.getName()));
    }
}
