package com.solrano.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * 日志: one tag for the whole app; d and i only print in a debuggable build.
 */
public class ULog {
	static final String TAG = "soft";
	static boolean mDebug = false;

	public static void init(Context context) {
		mDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void d(String msg) {
		if (mDebug) Log.d(TAG, msg);
	}

	public static void i(String msg) {
		if (mDebug) Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(String msg, Throwable tr) {
		Log.w(TAG, msg, tr);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
