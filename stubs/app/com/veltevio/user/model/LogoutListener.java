// Stand-in for the account SDK's logout listener (closed user SDK).
package com.veltevio.user.model;

/**
 * Told by UserManager.logout once the session is cleared.
 */
public interface LogoutListener {

    void onLogoutFinished();
}
