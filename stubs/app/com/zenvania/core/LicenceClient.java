/*
 * Stand-in for the closed script engine (com.zenvania.core): how the engine asks the verify host
 * (a licence server) whether a network script may run. Request: HTTP POST of a JSON object;
 * answer: JSON {"code": int, "msg": string}, code 0 grants, anything else refuses.
 */
package com.zenvania.core;

import android.text.TextUtils;
import android.util.Base64;

import com.veltevio.spirit.util.FileUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class LicenceClient {

    static final int GRANTED = 0;
    static final int REFUSED = 1;
    static final int NETWORK_ERROR = 2;

    private static final int TIMEOUT_MS = 10000;

    int result;
    int code;
    String message;

    /**
     * Licence request for one network script.
     */
    static LicenceClient verify(String url, byte[] userInfoBytes, long uin, String loginKey, int scriptId,
                                long pcid, int product, int mode, String screen) {
        JSONObject body = new JSONObject();
        try {
            body.put("script_id", scriptId);
            body.put("uin", uin);
            body.put("login_key", loginKey == null ? "" : loginKey);
            body.put("pcid", pcid);
            body.put("product", product);
            body.put("mode", mode);
            body.put("engine_version", TEngine.VERSION);
            body.put("screen", screen == null ? "" : screen);
            body.put("user_info", userInfoBytes == null ? "" : Base64.encodeToString(userInfoBytes, Base64.NO_WRAP));
        } catch (Exception e) {
            // put() only throws on NaN numbers
        }
        return post(url, body);
    }

    private static LicenceClient post(String url, JSONObject body) {
        LicenceClient answer = new LicenceClient();
        if (TextUtils.isEmpty(url)) {
            answer.result = NETWORK_ERROR;
            answer.code = -1;
            answer.message = "no host";
            return answer;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : FileUtils.readString(in, "UTF-8");
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                // 非JSON应答：HTTP 错误即视为拒绝
                answer.result = status >= 400 ? REFUSED : NETWORK_ERROR;
                answer.code = status;
                answer.message = "bad answer from licence host, http " + status;
                return answer;
            }
            answer.code = json.optInt("code", status >= 400 ? status : -1);
            answer.message = json.optString("msg", "");
            answer.result = answer.code == 0 && status < 400 ? GRANTED : REFUSED;
            return answer;
        } catch (Exception e) {
            answer.result = NETWORK_ERROR;
            answer.code = -1;
            answer.message = String.valueOf(e.getMessage());
            return answer;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
