package com.veltevio.spirit.time;

import android.os.Handler;

import com.veltevio.spirit.core.MainHandler;

import org.greenrobot.eventbus.EventBus;

/**
 * Current time in milliseconds, from the system clock. An instance of this class is also the
 * heartbeat event: after startTick() one is posted on the EventBus every minute, and screens that
 * show remaining time redraw on it.
 */
public class TimeUtils {

    public static final long TICK_INTERVAL = 60 * 1000L;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new TimeUtils());
            MainHandler.getInstance().getHandler().postDelayed(this, TICK_INTERVAL);
        }
    };

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return now();
    }

    public static long getServerTime() {
        return now();
    }

    /**
     * Starts the heartbeat; a second call starts the interval again (one tick pending at most).
     */
    public static synchronized void startTick() {
        Handler handler = MainHandler.getInstance().getHandler();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_INTERVAL);
    }
}
