/*
 * Holds one game's usage record as plain fields filled by the constructor. The launch count and
 * the play time in seconds are package-private fields, and outside code reads them through the
 * getters.
 */
package com.veltevio.spirit.bo;

/**
 * 一个游戏的使用记录：启动次数和游戏时长（秒），GameRepository 按包名保存。
 */
public class GameUsage {
    public String label;
    public String packageName;
    public String versionName;
    int launchCount;
    int playTime;

    public GameUsage(String label, String packageName, String versionName, int launchCount, int playTime) {
        this.label = label;
        this.packageName = packageName;
        this.versionName = versionName;
        this.launchCount = launchCount;
        this.playTime = playTime;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public int getPlayTime() {
        return playTime;
    }
}
