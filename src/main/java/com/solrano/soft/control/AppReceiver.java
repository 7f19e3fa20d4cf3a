/*
 * Turns package broadcasts into calls on one AppManagerListener. The added, removed, data-cleared
 * and replaced actions each pass the package name from the intent data, and external applications
 * becoming available passes the changed package list. Nothing is forwarded until
 * setOnAppChangeListener has been called.
 */
package com.solrano.soft.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * App改变广播接收类
 */
public class AppReceiver extends BroadcastReceiver {

	private AppManagerListener mListener; // 监听

	@Override
	public void onReceive(Context context, Intent intent) {
		if(mListener != null){
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_PACKAGE_ADDED))
			{
				// The data string has the form package:<name>, and removing the scheme prefix
				// leaves the bare package name.
				mListener.appAdd(intent.getDataString().replace("package:", ""));
			}else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
			{
				mListener.appRemove(intent.getDataString().replace("package:", ""));
			}else if (action.equals(Intent.ACTION_PACKAGE_DATA_CLEARED))
			{
				mListener.appClearData(intent.getDataString().replace("package:", ""));
			}else if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
			{
				mListener.appUpdate(intent.getDataString().replace("package:", ""));
			}else if (action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE))
			{
				// The packages come from the extra rather than the data string;
				// getStringArrayExtra returns null when the extra is absent.
				String[] pkgList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
				mListener.appMoved(pkgList);
			}
		}
	}

	public void setOnAppChangeListener(AppManagerListener appListener) {
		this.mListener = appListener;
	}

	/**
	 * App监听方法接口类
	 */
	public interface AppManagerListener {

		/**
		 * 添加App的处理方法
		 * @param packageName App的包名
		 */
		void appAdd(String packageName);

		/**
		 * 移出App的处理方法
		 * @param packageName App的包名
		 */
		void appRemove(String packageName);

		/**
		 * 清除App数据的处理方法
		 * @param packageName App的包名
		 */
		void appClearData(String packageName);

		/**
		 * 更新App的处理方法
		 * @param packageName App的包名
		 */
		void appUpdate(String packageName);

		/**
		 * 移动App的处理方法
		 * @param packageName App的包名列表
		 */
		void appMoved(String[] packageName);

	}
}
