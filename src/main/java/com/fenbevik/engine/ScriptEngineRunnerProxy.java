/*
 * Prepares and hands out the script engine runner. newInstance first calls checkInject, which
 * loads the engine dex through ScriptEngineUpdater when the class named by CLASS_NAME_TENGINE
 * cannot be found. It then sets the engine's log switches and returns the shared runner instance.
 */
package com.fenbevik.engine;

import android.content.Context;

import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script4.ScriptEngineUpdater;
import com.zenvania.shellserver.utils.LogTool;

/**
 * 脚本引擎运行代理类
 */
public class ScriptEngineRunnerProxy {

	// TEngine类名
	public static final String CLASS_NAME_TENGINE = "com.zenvania.core.TEngine";

	private static final String TAG = "ScriptEngineRunnerProxy";

	// 是否已经初始化注入
	private static boolean sInitedInject = false;

	/**
	 * 禁止外部new
	 */
	private ScriptEngineRunnerProxy() {}

	/**
	 * 检查注入引擎
	 * 1 检查TEngine类是否存在
	 * 2 不存在则加载引擎
	 */
	public static void checkInject() {
		// sInitedInject becomes true only after a load, so when the class was already present, the
		// Class.forName check runs again on every call.
		if (!sInitedInject) {
			boolean classExist = false;
			try{
				// 加载反射-TEngine类，存在则标志为true
				Class.forName(CLASS_NAME_TENGINE);
				classExist = true;
				Logger.log(TAG, "checkInject已存在TEngine类");
			}catch (ClassNotFoundException ex){
				Logger.log(TAG, "checkInject ex:" + ex.toString());
			}
			Logger.log(TAG, "checkInject classExist" + classExist);

			// TEngine类不存在，加载引擎，并标记已注入
			if(!classExist){
				ScriptEngineUpdater.loadEngineDex(AppContext.getContext());
				sInitedInject = true;
			}
		}
	}

	/**
	 * 获取IScriptEngineRunner接口实例对象
	 *
	 * @param context 上下文对象
	 * @return 脚本引擎实例对象
	 */
	public static IScriptEngineRunner newInstance(Context context) {
		// 1 检查并注入类文件TEngine
		checkInject();
		// 2 设置脚本引擎日志工具
		setScriptEngineLogTool();
		// 3 返回脚本实例对象
		return ScriptEngineRunner_AllShell.getInstance(context);
	}

	/**
	 * 设置脚本引擎日志工具
	 */
	public static void setScriptEngineLogTool() {
		// Log switches are set only after this proxy has loaded the engine itself. Catching
		// Throwable also covers linkage errors thrown if LogTool cannot be resolved.
		if(ScriptEngineRunnerProxy.sInitedInject) {
			try{
				LogTool.setLogOpen(Logger.debugEnabled,Logger.isLogEnabled());
			} catch (Throwable e) {
			}
		}
	}

}
