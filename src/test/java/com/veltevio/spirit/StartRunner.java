/*
 * Smoke-runs the app's start path under Robolectric. It resolves the manifest's launcher activity,
 * starts it, and waits up to 15 seconds for it to start another activity. It then builds that
 * intent as MainActivity and prints the main screen's text fields once the script name is filled.
 */
package com.veltevio.spirit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.veltevio.spirit.module.script.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start command: launches the launcher activity, lets the splash finish and prints the main screen. */
public class StartRunner extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = getLauncherIntent();
        // The launcher class is taken from the resolved name at run time, so the test does not fix
        // which activity is the splash.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in next[0];
        // an array is used because a lambda cannot assign a local.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000);
        assertNotNull("splash did not open the main screen", next[0]);
        // The intent is built as MainActivity whatever its component is; the assertion above only
        // checks that something was started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        final TextView name = main.findViewById(R.id.main_text_script_name);
        // The result of waitFor is ignored: after a time-out the fields are still printed,
        // possibly empty.
        waitFor(() -> name.getText().length() > 0, 15000);
        System.out.println("== main screen ==");
        print(main, "title", R.id.main_text_title);
        print(main, "script name", R.id.main_text_script_name);
        print(main, "author", R.id.main_text_author_name);
        print(main, "version", R.id.main_text_script_version);
        print(main, "remaining time", R.id.main_text_remain_time);
    }

    private static Intent getLauncherIntent() {
        // Limiting the query to the app's package keeps the lookup to this app's own launcher
        // entry.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.veltevio.spirit");
        android.content.pm.ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity in the manifest", info);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private static void print(MainActivity main, String label, int id) {
        TextView view = main.findViewById(id);
        // A view missing from the layout prints "-" instead of failing the run.
        System.out.println(label + ": " + (view == null ? "-" : view.getText()));
    }
}
