package com.fenbevik.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.veltevio.spirit.script4.ScriptCallback;
import com.veltevio.spirit.script4.ScriptRunner;

import java.io.Serializable;

/**
 * 脚本引擎回调监听器
 * 实现此监听器，用于监听脚本运行过程中一些回调事件
 *
 */
public abstract class ScriptEngineRunnerListener<T> implements ScriptCallback {
	private static final String TAG = "ScriptEngineRunnerListener<T>";
	// 上下文对象
	private Context mContext;
	// 是否初始化
	protected boolean mIsInit;
	// 通知回调事件时，是否在UI线程中运行
	protected boolean mRunOnUiThread;
	// 用于UI线程方式运行时，可以初始化Handler来保证在UI线程中运行
	protected Handler mHandler;

	/**
	 * 回调实例
	 *
	 * @param context 上下文对象
	 * @param runOnUiThread 是否在UI线程中执行
	 */
	public ScriptEngineRunnerListener(Context context, boolean runOnUiThread) {
		// The receiver is registered in the constructor, so every instance holds it until
		// release() is called.
		init(context, runOnUiThread);
	}

	/**
	 *  脚本UI的广播接收器
	 *  初始化之后，将接收到的广播转发给onCallback(Intent)
	 */
	private BroadcastReceiver mScriptProcessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive after release() are dropped.
			if (!mIsInit) return;
			onCallback(intent);
		}
	};

	/**
	 * 回调初始化，注册广播接收UI回调事件
	 *
	 * @param context      上下文对象
	 * @param runOnUiThread 是否在UI线程中执行
	 */
	public void init(Context context, boolean runOnUiThread) {
		mContext = context;
		// 通知回调事件是否在UI线程中执行
		mRunOnUiThread = runOnUiThread;
		// 创建主线程handler
		mHandler = new Handler(mContext.getMainLooper());
		// 过滤广播事件
		IntentFilter filter = new IntentFilter(ScriptRunner.ACTION_SCRIPT_UI_ALT);
		// 注册广播事件
		mContext.registerReceiver(mScriptProcessReceiver, filter);
		mIsInit = true;
	}

	/**
	 * 1 置空mIsInit标识符
	 * 2 释放广播器
	 * 3 清空消息队列
	 */
	public void release() {
		mIsInit = false;
		try {
			// A second release() would throw here because the receiver is gone and mContext is
			// null. Swallowing the exception lets release() be called repeatedly.
			mContext.unregisterReceiver(mScriptProcessReceiver);
		}catch (Exception e){}

		if (mHandler != null) {
			// Drops posted callbacks that have not run yet, so none reach onCallback after
			// release.
			mHandler.removeCallbacksAndMessages(null);
		}

		mContext = null;
	}

	/**
	 * 接收回调，并转发
	 */
	@Override
	public void dispatchCallback(int msg, Object... args) {
		// Passes a null listener, so onCallback implementations must accept one.
		dispatchCallback(msg, null, args);
	}

	/**
	 * 回调封装，按mRunOnUiThread决定是否在UI线程中调用
	 *  onCallback(int msg, OnCallbackListener listener, Object... args)
	 * @param msg      回调消息
	 * @param listener 回调监听器
	 * @param args     回调参数
	 */
	public void dispatchCallback(final int msg, final OnCallbackListener listener,
								 final Object... args) {
		// With mRunOnUiThread the callback runs later on the main looper. Otherwise it runs
		// synchronously on the calling thread.
		if (mRunOnUiThread) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onCallback(msg, listener, args);
				}
			});
		} else {
			onCallback(msg, listener, args);
		}
	}

	/**
	 * 接口-回调封装,见上dispatchCallback
	 * @param msg      回调消息
	 * @param listener 回调监听器
	 * @param args     回调参数
	 */
	public abstract void onCallback(int msg, final OnCallbackListener listener,
									final Object... args);

	/**
	 * 抽象方法－回调返回内容
	 * @param data 回调内容
	 */
	@Override
	public abstract void onCallback(Intent data);

	/**
	 * 回调监听器
	 */
	public interface OnCallbackListener extends Serializable {

		/**
		 * Extends Serializable so a listener can be put into an Intent or Bundle extra.
		 */
		public void onCallbackFinish(Object... args);
	}
}
