/*
 * Holds two flags under the instance lock: appInstalled, which starts false, and inGame, which
 * starts from the engine mode. Each setter changes its flag only when the value differs. It then
 * posts the current pair of values to the main thread for every registered listener.
 */
package com.veltevio.spirit.state;

import android.os.Handler;
import android.os.Looper;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script.EngineMode;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 游戏/引擎状态：当前游戏是否已安装、引擎是否处于游戏内模式。
 * 状态变化时在主线程通知各监听者。
 */
public class StateManager {

    private static final String TAG = "StateManager";
    private static volatile StateManager sInstance;

    public interface Listener {
        void onStateChanged(boolean appInstalled, boolean inGame);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean appInstalled = false;
    private boolean inGame;

    public static StateManager getInstance() {
        if (sInstance == null) {
            synchronized (StateManager.class) {
                if (sInstance == null) {
                    sInstance = new StateManager();
                }
            }
        }
        return sInstance;
    }

    private StateManager() {
        inGame = EngineMode.getMode() == EngineMode.Mode.IN_GAME;
    }

    public void register(Listener listener) {
        // Null and already registered listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public void setAppInstalled(boolean installed) {
        synchronized (this) {
            if (appInstalled == installed) {
                return;
            }
            appInstalled = installed;
        }
        // The lock is released before notifying, so listener work never runs while it is held.
        notifyChanged();
    }

    public void setInGame(boolean value) {
        synchronized (this) {
            if (inGame == value) {
                return;
            }
            inGame = value;
        }
        notifyChanged();
    }

    private void notifyChanged() {
        final boolean installed;
        final boolean game;
        // Both flags are copied under the lock, so each notification carries a consistent pair
        // even if the other setter runs at the same time.
        synchronized (this) {
            installed = appInstalled;
            game = inGame;
        }
        Logger.log(TAG, "state changed, appInstalled=" + installed + ", inGame=" + game);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener list is read when the runnable runs on the main thread, not when it
                // was posted. The copy-on-write list lets a listener unregister itself during the
                // loop.
                for (Listener listener : listeners) {
                    listener.onStateChanged(installed, game);
                }
            }
        });
    }
}
