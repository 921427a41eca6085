// Stand-in for the "coolplay" user platform client (closed user SDK): refreshes the signed-in
// user's info after a payment, from the account SDK stand-in.
package com.veltevio.spirit.coolplay;

import com.veltevio.user.model.UserManager;

public class ScriptUserManager {

    private static volatile ScriptUserManager instance;

    private ScriptUserManager() {
    }

    public static ScriptUserManager getInstance() {
        if (instance == null) {
            synchronized (ScriptUserManager.class) {
                if (instance == null) {
                    instance = new ScriptUserManager();
                }
            }
        }
        return instance;
    }

    /**
     * Re-reads the user info (name, avatar, session) and tells the user state listeners.
     */
    public void refreshCoolplayUserInfo() {
        UserManager.getInstance().refreshUserInfo();
    }
}
