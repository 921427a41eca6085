/*
 * Gets a MediaProjection through the system screen-capture consent screen and hands it to the
 * shared ScreenshotManager. launch stores a static callback, picks which activity class to start,
 * records the current display orientation as an extra and starts the activity. onCreate locks that
 * orientation and asks for consent. onActivityResult either asks again, or finishes and posts work
 * that starts ScreenshotManager and calls onSuccess. The empty annotated subclasses give launch
 * one distinct activity class per ProviderKey value, registered once in the static block.
 */
package com.veltevio.spirit.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.WindowManager;

import com.veltevio.spirit.script3.AppBootstrap;
import com.veltevio.spirit.client.VirtualClient;
import com.veltevio.spirit.dialog.DialogHost;
import com.veltevio.spirit.provider.ProviderKey;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.ToastUtils;

import java.lang.reflect.Modifier;

public class ScreenCaptureActivity extends Activity{
    /**
     * Static, so only the most recent launch's callback is kept. A second launch before the first
     * result arrives replaces it, and later results go to the newer callback.
     */
    private static ScreenCaptureCallback callback;
    /**
     * Maps a ProviderKey value to the nested subclass that carries it, and is filled once when the
     * class loads. If two classes shared a key, the one visited last would win.
     */
    public static SparseArray<Class<?>> activityRegistry = new SparseArray<>();

    static {
        // Skips abstract nested classes and those that do not extend this activity, and registers
        // only those with a ProviderKey. With the subclasses below, keys 0 through 19 each map to
        // the subclass with that number in its name.
        for (Class<?> subClass : ScreenCaptureActivity.class.getDeclaredClasses()) {
            if (Modifier.isAbstract(subClass.getModifiers())) {
                continue;
            }
            if (!ScreenCaptureActivity.class.isAssignableFrom(subClass)) {
                continue;
            }
            ProviderKey annotation = subClass.getAnnotation(ProviderKey.class);
            if (annotation != null) {
                activityRegistry.put(annotation.value(), subClass);
            }
        }
    }

    private MediaProjectionManager projectionManager;

    /**
     * Below Lollipop it stores the callback and then does nothing more, so that callback is never
     * answered. Any exception while building or starting the intent is only printed, and the
     * callback then hears nothing.
     */
    public static void launch(Context context, ScreenCaptureCallback callback) {
        ScreenCaptureActivity.callback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent intent;
                if (AppBootstrap.isLocalModeEnabled()) {
                    intent = new Intent(context, ScreenCaptureActivity.class);
                } else {
                    // Outside local mode the subclass is chosen by the virtual process id. An id
                    // outside 0 to 19 finds no entry in the SparseArray and yields null.
                    intent = new Intent(context, activityRegistry.get(VirtualClient.get().getVPid()));
                }
                WindowManager windowManager = (WindowManager) AppContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    Point point = new Point();
                    windowManager.getDefaultDisplay().getRealSize(point);
                    // The real size includes the system bars. For example, 1080x2340 is recorded
                    // as portrait and 2340x1080 as landscape, and a square display, where x equals
                    // y, is recorded as landscape.
                    if (point.x < point.y) {
                        intent.putExtra("INTENT_KEY_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        intent.putExtra("INTENT_KEY_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                // Starting an activity from a context that is not an activity requires
                // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Keeps this short-lived activity out of the recent-tasks list.
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the activity to the orientation measured in launch, so it does not rotate away
        // from it while the consent screen is shown.
        if (getIntent() != null && getIntent().hasExtra("INTENT_KEY_ORIENTATION")) {
            // The default is never used, because the extra's presence was just checked.
            setRequestedOrientation(getIntent().getIntExtra("INTENT_KEY_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR));
        }
        // Consent is requested at once, and the answer comes back to onActivityResult under
        // REQUEST_CODE.
        requestProjection();
    }

    /**
     * Stores the projection manager for onActivityResult, which reads it, and starts the consent
     * screen. If the service is missing on Lollipop or later, it reports onFailed and finishes.
     * Below Lollipop it only calls onFailed.
     */
    private void requestProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (projectionManager != null) {
                Intent captureIntent = projectionManager.createScreenCaptureIntent();
                try {
                    // If the consent screen cannot start, a toast is shown, the callback is told
                    // and the activity closes.
                    startActivityForResult(captureIntent, REQUEST_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("此设备缺少必要的截屏功能，将无法正常运行脚本");
                    if (callback != null) {
                        callback.onFailed();
                    }
                    finish();
                }
            } else {
                if (callback != null) {
                    callback.onFailed();
                }
                finish();
            }
        } else {
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    /**
     * Marks the consent request in onActivityResult. Results with any other request code are
     * ignored there.
     */
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getMediaProjection returns null when the result is not RESULT_OK, as when the
                // user cancels. The consent screen is then shown again instead of reporting
                // onFailed.
                final MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
                if (projection == null) {
                    requestProjection();
                } else {
                    // The activity finishes before the posted work runs. That work starts the
                    // shared manager with the projection and only then calls onSuccess. It reads
                    // the static callback when it runs, not at this point.
                    if (callback != null) {
                        finish();
                        DialogHost.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                ScreenshotManager.getInstance().start(projection);
                                callback.onSuccess(ScreenshotManager.getInstance());
                            }
                        });
                    } else {
                        // Without a callback, the granted projection is neither started nor
                        // reported.
                        finish();
                    }
                }
            } else {
                // On a pre-Lollipop result it reports failure and clears the callback. No other
                // path clears it.
                if (callback != null) {
                    callback.onFailed();
                }
                callback = null;
                finish();
            }
        }
    }

    /**
     * The result of a launch. onSuccess receives the shared ScreenshotManager after start has run
     * on it, and onFailed means no projection was obtained.
     */
    public interface ScreenCaptureCallback {
        void onSuccess(ScreenshotManager manager);

        void onFailed();
    }

    /**
     * The empty subclasses exist only as distinct activity classes, one for each ProviderKey from
     * 0 to 19, so launch can pick one by virtual process id. They inherit all behaviour.
     */
    @ProviderKey(value = 19)
    public static class ScreenCaptureActivityApi19 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 18)
    public static class ScreenCaptureActivityApi18 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 17)
    public static class ScreenCaptureActivityApi17 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 16)
    public static class ScreenCaptureActivityApi16 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 15)
    public static class ScreenCaptureActivityApi15 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 14)
    public static class ScreenCaptureActivityApi14 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 13)
    public static class ScreenCaptureActivityApi13 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 12)
    public static class ScreenCaptureActivityApi12 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 11)
    public static class ScreenCaptureActivityApi11 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 10)
    public static class ScreenCaptureActivityApi10 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 9)
    public static class ScreenCaptureActivityApi9 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 8)
    public static class ScreenCaptureActivityApi8 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 7)
    public static class ScreenCaptureActivityApi7 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 6)
    public static class ScreenCaptureActivityApi6 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 5)
    public static class ScreenCaptureActivityApi5 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 4)
    public static class ScreenCaptureActivityApi4 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 3)
    public static class ScreenCaptureActivityApi3 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 2)
    public static class ScreenCaptureActivityApi2 extends ScreenCaptureActivity {

    }

    @ProviderKey(value = 1)
    public static class ScreenCaptureActivityApi1 extends ScreenCaptureActivity {

    }

    /**
     * Zero is the lowest key registered, so a negative virtual process id finds no class.
     */
    @ProviderKey(value = 0)
    public static class ScreenCaptureActivityApi0 extends ScreenCaptureActivity {

    }
}
