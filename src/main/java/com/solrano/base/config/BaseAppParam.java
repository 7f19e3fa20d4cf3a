/*
 * Keeps app-wide static parameters: channel key and soft id read from asset text files, the
 * version code from the package manager, the device id, and Build getters. init must run before
 * getChannelKey, getSoftId, getIMEI and getSoftVersion return anything but null or 0, unless the
 * setters were used.
 */
package com.solrano.base.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.solrano.base.utils.UFile;
import com.solrano.base.utils.ULog;

import java.io.IOException;

public class BaseAppParam {
	/**应用信息**/
	public static final String KEY_VALUE = "YOUR_KEY_VALUE";
	/**渠道号**/
	static String mChannel;
	static String mSoftId;
	static int mSoftVersion;
	/**设备信息**/
	static String mIMEI;
	/**设备型号**/
	public static String getModel(){return Build.MODEL;}
	/**安卓sdk版本**/
	public static String getVsSDK(){return Build.VERSION.SDK;}
	/**安卓系统版本**/
	public static String getVsRelease(){return Build.VERSION.RELEASE;}
	/**IMEI**/
	public static String getIMEI(){return mIMEI;}
	/**渠道号**/
	public static String getChannelKey(){return mChannel;}
	public static void setChannelKey(String s){ mChannel=s;}
	/**SoftId**/
	public static String getSoftId(){return mSoftId;}
	public static int getSoftVersion(){return mSoftVersion;}
	public static void setSoftId(String softid){mSoftId=softid;}
	/**
	 * 初始化
	 */
	public static void init(Context context){
		initChannelKey(context, "channelkey.txt");
		initSoftId(context, "softid.txt");
		// getDeviceId needs the READ_PHONE_STATE permission. Without it the call throws
		// SecurityException, which init does not catch.
		mIMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}
	/**
	 * 初始化Assets目录 channelkey
	 * mChannel
	 */
	public static void initChannelKey(Context context,String path){
		try{
			// If the asset is missing, the error is only logged and mChannel keeps its previous
			// value, null on first run.
			mChannel = UFile.toString(context.getAssets().open(path));
		}catch(IOException e){
			ULog.e("load channel key error,path :" + path,e);
		}
	}
	/**
	 * 从Asset目录一个文件里，读出softId，并读取软件版本号
	 */
	public static void initSoftId(Context context, String fileName){
		try{
			mSoftId = UFile.toString(context.getAssets().open(fileName));
		}catch(IOException e){
			ULog.e("load Soft id error,path :" + fileName,e);
		}
		try {
			PackageInfo pakInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			mSoftVersion = pakInfo.versionCode;
		} catch (Exception e) {
			// Falls back to version 1 when the package lookup fails, so mSoftVersion is never left
			// at 0 after this method.
			mSoftVersion = 1;
		} 
	}
}
