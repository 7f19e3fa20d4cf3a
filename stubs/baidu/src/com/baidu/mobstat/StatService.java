/*
 * Stand-in for the Baidu mobile analytics SDK (com.baidu.mobstat), which no package registry
 * serves. Only the calls the app makes: it times each page between onResume and onPause and
 * logs the visit instead of reporting it.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class StatService {

	static final String TAG = "StatService";
	static final HashMap<String, Long> mStarts = new HashMap<String, Long>();

	public static synchronized void onResume(Context context) {
		mStarts.put(context.getClass().getName(), System.currentTimeMillis());
	}

	public static synchronized void onPause(Context context) {
		String page = context.getClass().getName();
		Long start = mStarts.remove(page);
		if (start != null) {
			Log.i(TAG, "page " + page + " " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
