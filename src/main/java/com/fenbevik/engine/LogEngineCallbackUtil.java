/*
 * Turns numeric engine callback events into readable log lines. logPlayCallback and
 * logInitCallback format the event, its name, arg1 and arg2 into one message for Logger, taking
 * the name from the matching lookup switch.
 */
package com.fenbevik.engine;

import com.veltevio.spirit.log.Logger;

public class LogEngineCallbackUtil {
	private static final String TAG = "LogEngineCallbackUtil";

	public static void logPlayCallback(int event, int arg1, String arg2) {
		// The %d placeholders need int values. For example, logPlayCallback(4, 0, null) logs
		// "event=4,name=EVENT_SCRIPT_PLAY_END（正常播放完毕）,arg1=0,arg2=null".
		Logger.log(TAG, String.format("ScriptEngineRunner TEnginePlayCallback:event=%d,name=%s,arg1=%d,arg2=%s",
				event, getPlayCallbackName(event), arg1, arg2));
	}

	public static void logInitCallback(int event, int arg1, String arg2) {
		Logger.log(TAG, String.format("ScriptEngineRunner TEngineInitCallback:event=%d,name=%s,arg1=%d,arg2=%s",
				event, getInitCallbackName(event), arg1, arg2));
	}

	/**
	 * Init events 0 through 13 each map to one name. Any other code gives
	 * "init_callback_default_unknow", so an unknown event still logs without error.
	 */
	protected static String getInitCallbackName(int event) {
		String name = "";
		switch (event) {
		case 0:
			name = "EVENT_NETWORK_ERR";
			break;
		case 1:
			name = "EVENT_DIRTY_DATA_ERR";
			break;
		case 2:
			name = "EVENT_XXUNITYCS_ERR";
			break;
		case 3:
			name = "EVENT_FILE_NOT_FOUND";
			break;
		case 4:
			name = "EVENT_VERFIY_SUCCESSFULLY";
			break;
		case 5:
			name = "EVENT_SCRIPT_TYPE_ERR";
			break;
		case 6:
			name = "EVENT_RE_INIT_ERR";
			break;
		case 7:
			name = "EVENT_SCRIPT_VERITY_ERR";
			break;
		case 8:
			name = "EVENT_SHOULD_PAY_BUT_DO_NOTHING";
			break;
		case 9:
			name = "EVENT_TIMEOUT_AND_TAKEN_OFF";
			break;
		case 10:
			name = "EVENT_ENGINE_HAD_BEEN_CLOSED";
			break;
		case 11:
			name = "EVENT_XXTOUCHASSIST_ERR";
			break;
		case 12:
			name = "EVENT_SCRIPT_FORBID";
			break;
		case 13:
			name = "EVENT_INIT_SHELL_ERROR";
			break;
		default:
			name = "init_callback_default_unknow";
			break;

		}
		return name;
	}

	/**
	 * Play events cover 0 through 9 plus 50, which maps to EVENT_SCRIPT_PLAY_STOP_BY_HEARTBREAK.
	 * Codes 10 to 49 fall to the default name.
	 */
	protected static String getPlayCallbackName(int event) {
		String name = "";
		switch (event) {
		case 0:
			name = "EVENT_NO_SCRIPT_BINDED_ERR";
			break;
		case 1:
			name = "EVENT_SCRIPT_LOADING_ERR";
			break;
		case 2:
			name = "EVENT_SCRIPT_PLAY_ERR";
			break;
		case 3:
			name = "EVENT_SCRIPT_PLAY_START";
			break;
		case 4:
			name = "EVENT_SCRIPT_PLAY_END（正常播放完毕）";
			break;
		case 5:
			name = "EVENT_SCRIPT_PLAY_STOP_BY_API（用户触发停止）";
			break;
		case 6:
			name = "EVENT_SCRIPT_PLAY_RESTART";
			break;
		case 7:
			name = "EVENT_RUNTIME_HAD_BEEN_CLOSED";
			break;
		case 8:
			name = "EVENT_SCRIPT_PLAY_STOP_BY_LUA（脚本内部or脚本ui，触发的停止)";
			break;
		case 9:
			name = "EVENT_SCRIPT_PLAY_ON_RUNAPP";
			break;
		case 50:
			name = "EVENT_SCRIPT_PLAY_STOP_BY_HEARTBREAK";
			break;
		default:
			name = "play_callback_default_unknow";
			break;
		}
		return name;
	}
}
