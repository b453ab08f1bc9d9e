package com.talderel.xiaoling.utility;

import android.util.Log;

import com.talderel.xiaoling.app.XiaoLingApplication;

/**
 * 日志: written only by debuggable builds.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (XiaoLingApplication.mDebuggable) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (XiaoLingApplication.mDebuggable) {
			Log.e(tag, msg);
		}
	}
}
