// Stand-in for the account SDK's manager (closed user SDK): opens the app's login screen, hands
// the login result back, keeps the state listeners, and logs out.
package com.veltevio.user.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veltevio.spirit.core.MainHandler;
import com.veltevio.spirit.util.AppContext;

import java.util.concurrent.CopyOnWriteArrayList;

public class UserManager {

    private static final String TAG = "UserManager";
    /** The app's login screen, which reports back through setLoginState. */
    public static final String LOGIN_ACTIVITY =
            "com.veltevio.spirit.module.account.view.activity.LoginBaseActivity";
    /** LogoutCallback.onFailed code: the login screen could not be started. */
    public static final int ERROR_NO_LOGIN_SCREEN = 1;

    private static volatile UserManager instance;

    private final CopyOnWriteArrayList<UserStateListener> listeners = new CopyOnWriteArrayList<>();
    /** Callback of the login screen now open, if any. */
    private LogoutCallback pendingLogin;

    private UserManager() {
    }

    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    public void registerStateListener(UserStateListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void unregisterStateListener(UserStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the login screen. The callback gets onResult(0) when the user signed in there and
     * onResult(2) when the screen was left; a login screen still open gets 2 first.
     */
    public void login(Context context, LogoutCallback callback) {
        LogoutCallback previous;
        synchronized (this) {
            previous = pendingLogin;
            pendingLogin = callback;
        }
        if (previous != null) {
            previous.onResult(2);
        }
        Context starter = context != null ? context : AppContext.getContext();
        Intent intent = new Intent().setClassName(starter, LOGIN_ACTIVITY);
        if (!(starter instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            starter.startActivity(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "login screen not started", e);
            synchronized (this) {
                if (pendingLogin == callback) {
                    pendingLogin = null;
                }
            }
            if (callback != null) {
                callback.onFailed(ERROR_NO_LOGIN_SCREEN);
            }
        }
    }

    /**
     * Set by the login screen when it ends: 0 = signed in, 2 = cancelled. Hands the result to
     * the caller of login().
     */
    public void setLoginState(int state) {
        LogoutCallback callback;
        synchronized (this) {
            callback = pendingLogin;
            pendingLogin = null;
        }
        if (callback != null) {
            callback.onResult(state);
        }
    }

    /** Told by the register screens; nothing reads it. */
    public void setFinishState(int state) {
    }

    /** Told by the register screens; nothing reads it. */
    public void setCreateType(int type) {
    }

    /** Told by the register screens; nothing reads it. */
    public void setCreateTipsType(int type) {
    }

    /**
     * Ends the session (the account's saved token too), then tells the listener.
     */
    public void logout(Context context, LogoutListener listener) {
        Log.i(TAG, "logout from " + (context == null ? "app" : context.getClass().getSimpleName()));
        UserSession.logout();
        if (listener != null) {
            listener.onLogoutFinished();
        }
    }

    /**
     * Re-reads the stored user info and tells listeners STATE_INFO_REFRESHED.
     */
    public void refreshUserInfo() {
        UserSession.reload();
        notifyStateChanged(UserStateListener.STATE_INFO_REFRESHED);
    }

    /**
     * Tells every listener, on the main thread (at once when already there).
     */
    void notifyStateChanged(final int state) {
        MainHandler.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                for (UserStateListener listener : listeners) {
                    listener.onUserStateChanged(state);
                }
            }
        });
    }
}
