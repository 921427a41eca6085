/*
 * Declares how scripts query and control the device: foreground and running checks, starting and
 * killing apps by package name, screenshots returned as a String or delivered to an ImageCallback,
 * and capture of touch points.
 */
package com.zenvania.apputils.ingame;

import android.graphics.Point;

import com.veltevio.spirit.script2.ImageCallback;

import java.util.List;

/**
 * 该接口定义获取游戏内数据方法
 *
 */
public interface IInGameDataProvider {

	boolean init();

	String getForegroundAppPackageName();

	boolean isAppForeground(String expectPkgName);

	boolean isAppRunning(String expectPkgName);

	boolean startApp(String expectPkgName);

	void killApp(String expectPkgName);

	String takeScreenshot();

	void takeScreenshot(String path, int mode, ImageCallback imageCallback);

	void catchTouchPoints(int time, List<Point> points, int waitList);
}
