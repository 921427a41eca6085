package com.veltevio.spirit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.module.common.view.activity.SimpleWebViewActivity;
import com.veltevio.spirit.module.script.view.activity.MainActivity;
import com.veltevio.spirit.module.script.view.activity.SplashActivity;
import com.veltevio.spirit.util.HashUtils;
import com.veltevio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class SplashTest extends MainTestBase {

    @Test
    public void splashSyncsConfigSwallowsKeysThenMainPullsAdsAndChecksUpdate() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        Intent[] main = new Intent[1];
        assertTrue(waitFor(() -> (main[0] = startedOf(MainActivity.class)) != null, 15000));
        assertTrue(splash.isFinishing());
        assertTrue(StubServer.requestTypes().contains(18));
        Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        assertTrue(waitFor(() -> StubServer.requestTypes().containsAll(Arrays.asList(1901, 501)), 10000));
    }

    /** The main screen pulls the (only) ad and its image; the next splash shows it. */
    private SplashActivity splashWithAd(String adId, int clickControl, int bannerId, String url) {
        StubServer.clearSplashAds();
        StubServer.addSplashAd(adId, clickControl, bannerId, url);
        File image = new File(SpiritStorageConfig.splashDir
                + HashUtils.hash(StubServer.baseUrl() + "/files/img/splash_" + adId + ".png"));
        startMain();
        assertTrue("ad image not pulled", waitFor(image::isFile, 10000));
        idle(300);
        started();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue("no ad shown", waitFor(() -> splash.findViewById(R.id.splash_ad_view).getVisibility() == View.VISIBLE, 5000));
        return splash;
    }

    @Test
    public void cachedAdShowsWithTimeAndSkipAndTapOpensMainAndItsPage() {
        SplashActivity splash = splashWithAd("a1", 0, -1, "/web/promo.html");
        assertEquals(3000, SplashActivity.splashTimeout);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.gp_game_splash_btn_skip).getVisibility());
        click(splash.findViewById(R.id.gp_game_splash_iv_splash));
        List<Intent> opened = started();
        assertEquals(MainActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertEquals("推广", opened.get(1).getStringExtra("webview_title"));
        assertTrue(opened.get(1).getStringExtra("webview_url").endsWith("/web/promo.html"));

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SplashActivity second = splash;
        assertTrue(waitFor(() -> second.findViewById(R.id.splash_ad_view).getVisibility() == View.VISIBLE, 5000));
        click(splash.findViewById(R.id.gp_game_splash_btn_skip));
        opened = started();
        assertEquals(1, opened.size());
        assertEquals(MainActivity.class.getName(), opened.get(0).getComponent().getClassName());
    }

    @Test
    public void bannerAdAsksClickCheckAndRetriesAFailedFetch() throws Exception {
        StubServer.setClickBlocked(7, true);
        SplashActivity splash = splashWithAd("b1", 2, 7, "");
        click(splash.findViewById(R.id.gp_game_splash_iv_splash));
        idle(1500);
        assertTrue(StubServer.requestTypes().contains(602));
        assertFalse(StubServer.requestTypes().contains(601));
        assertNull(startedOf(SimpleWebViewActivity.class));

        StubServer.setClickBlocked(7, false);
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(waitFor(() -> again.findViewById(R.id.splash_ad_view).getVisibility() == View.VISIBLE, 5000));
        int port = new URL(StubServer.baseUrl()).getPort();
        StubServer.stop();
        click(again.findViewById(R.id.gp_game_splash_iv_splash));
        assertTrue("no retry dialog", waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_pos) != null
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog retry = ShadowDialog.getLatestDialog();
        StubServer.start(port);
        StubServer.addBanner(7, "活动", "/web/banner.html");
        started();
        click(retry.findViewById(R.id.common_dialog_btn_pos));
        Intent[] page = new Intent[1];
        List<Intent> opened = new java.util.ArrayList<>();
        assertTrue(waitFor(() -> {
            opened.addAll(started());
            return opened.stream().anyMatch(i -> i.getComponent().getClassName().equals(SimpleWebViewActivity.class.getName()));
        }, 10000));
        for (Intent i : opened) {
            assertNotNull(i.getComponent());
            System.out.println("OPENED " + i + " " + i.getExtras());
            assertFalse("main screen started twice", i.getComponent().getClassName().equals(MainActivity.class.getName()));
            page[0] = i;
        }
        assertEquals("活动", page[0].getStringExtra("webview_title"));
        assertTrue(page[0].getStringExtra("webview_url").endsWith("/web/banner.html"));
    }
}
