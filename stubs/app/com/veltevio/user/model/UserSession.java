// Stand-in for the account SDK's session store (closed user SDK): the signed-in account and the
// saved-accounts list, kept in the app's SharedPreferences.
package com.veltevio.user.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.util.AppContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Session and saved accounts. Every change of the session is told to UserManager's listeners.
 * Logged out = a login record with uin 0, so getLoginInfo() never gives null.
 */
public class UserSession {

    private static final String TAG = "UserSession";
    static final String PREFS_NAME = "veltevio_user_sdk";
    private static final String KEY_LOGIN_INFO = "LOGIN_INFO";
    private static final String KEY_USER_LIST = "USER_LIST";

    private static final UserSession instance = new UserSession();
    private static UserInfo loginInfo;
    private static List<UserInfo> userList;

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    public String getUserName() {
        return getLoginInfo().userName;
    }

    public long getUin() {
        return getLoginInfo().uin;
    }

    public static boolean isLoggedIn() {
        return getLoginInfo().uin > 0;
    }

    public static boolean isLogin() {
        return isLoggedIn();
    }

    /**
     * The signed-in account; uin 0 and empty names when nobody is signed in.
     */
    public static synchronized UserInfo getLoginInfo() {
        load();
        return loginInfo;
    }

    /**
     * The saved account that signed in last, or an empty record (userName "") when none is saved.
     */
    public static synchronized UserInfo getLastUserInfo() {
        load();
        UserInfo last = null;
        for (UserInfo item : userList) {
            if (last == null || item.lastLoginTime > last.lastLoginTime) {
                last = item;
            }
        }
        return last != null ? last : new UserInfo();
    }

    /**
     * The saved account whose user name (ignoring case) or phone is the given text, or null.
     */
    public static synchronized UserInfo findUserInfo(String nameOrPhone) {
        load();
        if (TextUtils.isEmpty(nameOrPhone)) {
            return null;
        }
        for (UserInfo item : userList) {
            if (nameOrPhone.equalsIgnoreCase(item.userName)) {
                return item;
            }
        }
        for (UserInfo item : userList) {
            if (nameOrPhone.equals(item.phone)) {
                return item;
            }
        }
        return null;
    }

    public static synchronized void removeUserInfo(String userName) {
        load();
        for (int i = userList.size() - 1; i >= 0; i--) {
            if (userList.get(i).userName.equalsIgnoreCase(userName)) {
                userList.remove(i);
            }
        }
        write();
    }

    /**
     * The live saved-accounts list, most recent login first. Callers may change its records and
     * then hand it to saveUserInfoList.
     */
    public static synchronized List<UserInfo> getUserInfoList() {
        load();
        return userList;
    }

    public static synchronized void saveUserInfoList(List<UserInfo> list) {
        load();
        if (list != userList) {
            userList = new ArrayList<>(list);
        }
        write();
    }

    /**
     * Stores a successful login or register answered by the account server: the session, and
     * the account at the top of the saved list with its token, login time and the game it signed in
     * for (kept when empty). Tells listeners STATE_LOGIN.
     */
    public static void saveLoginInfo(long uin, String userName, String phone, String token, String headImgUrl, String game) {
        synchronized (UserSession.class) {
            load();
            UserInfo record = null;
            for (UserInfo item : userList) {
                if (item.uin == uin || item.userName.equalsIgnoreCase(userName)) {
                    record = item;
                    break;
                }
            }
            if (record == null) {
                record = new UserInfo();
            }
            userList.remove(record);
            userList.add(0, record);
            record.uin = uin;
            record.userName = userName == null ? "" : userName;
            if (!TextUtils.isEmpty(phone)) {
                record.phone = phone;
            }
            record.token = token == null ? "" : token;
            record.headImgUrl = headImgUrl == null ? "" : headImgUrl;
            record.lastLoginTime = System.currentTimeMillis();
            if (!TextUtils.isEmpty(game)) {
                record.lastLoginGame = game;
            }
            loginInfo = copy(record);
            write();
            // The login screen fills its account field from this.
            PreferenceUtils.putString("LAST_USER_ID", record.userName);
            Log.i(TAG, "login saved, uin " + uin);
        }
        UserManager.getInstance().notifyStateChanged(UserStateListener.STATE_LOGIN);
    }

    /**
     * Ends the session (e.g. an expired login); the saved accounts keep their tokens.
     */
    public static void clearLoginInfo() {
        synchronized (UserSession.class) {
            load();
            if (loginInfo.uin <= 0) {
                return;
            }
            loginInfo = new UserInfo();
            write();
        }
        UserManager.getInstance().notifyStateChanged(UserStateListener.STATE_LOGOUT);
    }

    /**
     * The user signs out: the account's saved token is dropped too, so the next login asks for
     * the password.
     */
    public static void logout() {
        synchronized (UserSession.class) {
            load();
            for (UserInfo item : userList) {
                if (item.uin == loginInfo.uin) {
                    item.token = "";
                }
            }
        }
        clearLoginInfo();
    }

    /**
     * Drops what is held in memory so the next read takes the stored state again.
     */
    static synchronized void reload() {
        loginInfo = null;
        userList = null;
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void load() {
        if (loginInfo != null) {
            return;
        }
        SharedPreferences prefs = prefs();
        userList = new ArrayList<>();
        loginInfo = new UserInfo();
        try {
            String login = prefs.getString(KEY_LOGIN_INFO, "");
            if (!TextUtils.isEmpty(login)) {
                loginInfo = UserInfo.fromJson(new JSONObject(login));
            }
            JSONArray list = new JSONArray(prefs.getString(KEY_USER_LIST, "[]"));
            for (int i = 0; i < list.length(); i++) {
                userList.add(UserInfo.fromJson(list.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "stored session unreadable, starting empty", e);
        }
    }

    private static void write() {
        try {
            JSONArray list = new JSONArray();
            for (UserInfo item : userList) {
                list.put(item.toJson());
            }
            prefs().edit()
                    .putString(KEY_LOGIN_INFO, loginInfo.toJson().toString())
                    .putString(KEY_USER_LIST, list.toString())
                    .apply();
        } catch (JSONException e) {
            Log.e(TAG, "session not saved", e);
        }
    }

    private static UserInfo copy(UserInfo info) {
        try {
            return UserInfo.fromJson(info.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
