package com.veltevio.spirit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.veltevio.spirit.agreement.ServerEnvironment;
import com.veltevio.spirit.module.script.view.activity.MainActivity;
import com.veltevio.spirit.module.script.view.activity.SplashActivity;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splashThenMain() throws Exception {
        ServerEnvironment.setServerBase(StubServer.start());
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            for (int i = 0; i < 50; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS); }
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("NEXT " + next);
            assertNotNull(next);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            for (int i = 0; i < 30; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); }
            TextView name = main.findViewById(R.id.main_text_script_name);
            System.out.println("NAME " + name.getText());
        } finally {
            StubServer.stop();
        }
    }
}
