package com.solrano.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示信息: show on the main thread, showTask from any thread (posted to the main looper).
 */
public class UMessage {

	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showTask(Context context, int resId) {
		showTask(context, context.getString(resId));
	}

	public static void showTask(final Context context, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				show(context, msg);
			}
		});
	}
}
