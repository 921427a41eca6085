// Stand-in for the account SDK's login-state listener (closed user SDK).
package com.veltevio.user.model;

/**
 * Told by UserManager on every change of the session, on the main thread.
 */
public interface UserStateListener {

    /** A user signed in (login, token login or register). */
    int STATE_LOGIN = 1;
    /** The session ended (logout or expired login). */
    int STATE_LOGOUT = 2;
    /** The signed-in user's info was refreshed. */
    int STATE_INFO_REFRESHED = 3;

    void onUserStateChanged(int state);
}
