/*
 * Carries the inputs of one script run: the id and script file path fixed at construction, plus
 * optional values filled in through chainable setters before the param is handed on.
 */
package com.fenbevik.engine;

/**
 * 一次脚本运行的参数。id 小于等于 0 为本地脚本（不经授权校验），否则为网络脚本。
 */
public class ScriptEngineRunnerParam {

    private final int id;
    private final String filePath;
    /**
     * Optional; stays null unless setSmallFilePath is called.
     */
    private String smallFilePath;
    private byte[] userInfoBytes;
    private long uin;
    private String loginKey;
    private long pcid;

    public ScriptEngineRunnerParam(int id, String filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    /**
     * 网络脚本的用户信息，随授权请求发给校验服务器
     */
    public ScriptEngineRunnerParam setUser(byte[] userInfoBytes, long uin, String loginKey, long pcid) {
        // All four user values are set together; until this is called the array and key are null
        // and both numbers are 0.
        this.userInfoBytes = userInfoBytes;
        this.uin = uin;
        this.loginKey = loginKey;
        this.pcid = pcid;
        return this;
    }

    public ScriptEngineRunnerParam setSmallFilePath(String smallFilePath) {
        this.smallFilePath = smallFilePath;
        return this;
    }

    public int getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSmallFilePath() {
        return smallFilePath;
    }

    public byte[] getUserInfoBytes() {
        return userInfoBytes;
    }

    public long getUin() {
        return uin;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public long getPcid() {
        return pcid;
    }
}
