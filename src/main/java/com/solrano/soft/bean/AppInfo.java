package com.solrano.soft.bean;

import android.graphics.drawable.Drawable;

/**
 * 应用详情
 */
public class AppInfo{
	
	/**
	 * 应用包名
	 */
	public String mPkgName;
	/**
	 * 应用名
	 */
	public String mAppName;
	/**
	 * code的版本号
	 */
    public int mVersionCode ;
    /**
     * name 的版本号
     */
	public String mVersionName;
	
	/**
	 * 程序占用空间
	 */
    public long mAppSize;
	/**
	 * 缓存大小
	 */
	public long mCacheSize;
	/**
	 * 数据大小
	 */
	public long mDataSize;
	/**
	 * local ico id
	 */
	public int mIconId;

	/**
	 * Holds a Drawable, and unlike most beans here this class is not Serializable; the three sizes
	 * and install time are longs.
	 */
	public Drawable mIcon;//ico
	
	public int mFlag;
	/**
	 * 安装时间
	 */
	public long mIntalledTime;
	public String mLocaltion;

	/**
	 * 安装位置 install_location
	 */
	public int mIntallLocation;
}
