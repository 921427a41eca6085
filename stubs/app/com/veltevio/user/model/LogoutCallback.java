// Stand-in for the account SDK's login-result callback (closed user SDK).
package com.veltevio.user.model;

/**
 * Result of UserManager.login. Callers override the one they need.
 */
public interface LogoutCallback {

    /** 0 = signed in, 2 = the login screen was left without signing in. */
    default void onResult(int result) {
    }

    /** The login screen could not be opened; see UserManager.ERROR_NO_LOGIN_SCREEN. */
    default void onFailed(int errCode) {
    }
}
