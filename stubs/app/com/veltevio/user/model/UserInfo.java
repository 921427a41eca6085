// Stand-in for the account SDK's saved-account record (com.veltevio.user.model of the closed user SDK).
package com.veltevio.user.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One account: the signed-in session and each row of the saved-accounts list. The login screen
 * reads and writes the public fields directly.
 */
public class UserInfo {

    public long uin;
    public String userName = "";
    public String phone = "";
    /** Login token of the last login; "" when none is kept. */
    public String token = "";
    public String headImgUrl = "";
    /** Time of the last login in ms; 0 = never. */
    public long lastLoginTime;
    public String lastLoginGame = "";
    public boolean rememberPassword = true;

    public long getUin() {
        return uin;
    }

    public String getUserName() {
        return userName;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uin", uin);
        json.put("userName", userName);
        json.put("phone", phone);
        json.put("token", token);
        json.put("headImgUrl", headImgUrl);
        json.put("lastLoginTime", lastLoginTime);
        json.put("lastLoginGame", lastLoginGame);
        json.put("rememberPassword", rememberPassword);
        return json;
    }

    static UserInfo fromJson(JSONObject json) {
        UserInfo info = new UserInfo();
        info.uin = json.optLong("uin");
        info.userName = json.optString("userName");
        info.phone = json.optString("phone");
        info.token = json.optString("token");
        info.headImgUrl = json.optString("headImgUrl");
        info.lastLoginTime = json.optLong("lastLoginTime");
        info.lastLoginGame = json.optString("lastLoginGame");
        info.rememberPassword = json.optBoolean("rememberPassword", true);
        return info;
    }
}
