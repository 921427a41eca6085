/*
 * Plain data for one installed app in the game library, filled from the package manager or from
 * stored JSON.
 */
package com.veltevio.spirit.bo;

import android.graphics.drawable.Drawable;

/**
 * 一个游戏（已安装的应用）。label 是系统给的应用名，name 是列表上显示的名字，
 * GameRepository 存入时两者互相补齐。icon 放的是已加载的图标。
 */
public class GameInfo {
    public String label;
    public String name;
    public String packageName;
    public String sourceDir;
    public int versionCode;
    public String versionName;
    // true: 自动扫描到的游戏（最近游戏）；false: 用户加入快捷启动列表的
    public boolean added;
    // 快捷列表中的顺序，小的在前
    public int priority;
    public GameUsage usage;
    /**
     * GameRepository does not store this field, so it is empty on every game read back from
     * storage.
     */
    public Drawable icon;

    public Drawable getIcon() {
        return icon;
    }
}
