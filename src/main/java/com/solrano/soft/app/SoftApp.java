/*
 * Sets up the application at start-up. It initialises the base path, reads its own package name
 * and version, and starts one background HandlerThread that serves runInSubThread. It registers an
 * AppReceiver, with AppLogicControl as its listener, for package install, replace and removal and
 * for external apps becoming available. onTerminate stops the thread and unregisters the receiver.
 */
package com.solrano.soft.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.solrano.base.config.BasePath;
import com.solrano.base.ui.app.BaseApplication;
import com.solrano.base.utils.ULog;
import com.solrano.soft.control.AppLogicControl;
import com.solrano.soft.control.AppReceiver;

public class SoftApp extends BaseApplication {
	// 用来监听应用安装卸载
	AppReceiver mAppReceiver;
	private Handler mHandler;
	/** 包名 */
	public String mPkgName;
	/** 版本名称 */
	public String mVersion;
	/** 版本号 */
	public int mVersionCode;

	@Override
	public void onCreate() {
		super.onCreate();
		BasePath.init(this, "anall");
		// Must run before the thread is created, since the thread is named after mPkgName.
		initPkgParams();
		HandlerThread ht = new HandlerThread(mPkgName);
		ht.start();
		mHandler = new Handler(ht.getLooper());
		mAppReceiver = new AppReceiver();
		mAppReceiver.setOnAppChangeListener(AppLogicControl.getInstance());
		registerAppReceiver();
	}

	void initPkgParams() {
		mPkgName = getPackageName();
		// If the lookup fails, mVersion stays null and mVersionCode stays 0.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(mPkgName, 0);
			mVersion = pi.versionName;
			mVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public void runInSubThread(Runnable runnable) {
		// Runnables run one at a time, in posting order, on the single background thread; usable
		// only after onCreate has set mHandler.
		mHandler.post(runnable);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		ULog.d("anall app eixt");
		// quit discards runnables still waiting in the queue.
		mHandler.getLooper().quit();
		unregisterReceiver(mAppReceiver);
	}

	void registerAppReceiver() {
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, so the filter matches them only with this
		// scheme.
		filter.addDataScheme("package");
		registerReceiver(mAppReceiver, filter);
		// A separate filter, because this broadcast carries no data URI and would not match a
		// filter that requires the package scheme.
		IntentFilter filter2 = new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter2.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mAppReceiver, filter2);
	}
}
