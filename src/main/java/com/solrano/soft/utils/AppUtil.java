/*
 * Reads data from an APK file that is not installed: its certificates, its package and version
 * details, and its label or icon. It uses the platform's hidden PackageParser through reflection.
 * getUnInstallInfo combines the archive details from PackageManager with the label from
 * getUninstallApk, and getUninstallAPKIcon wraps the same helper to get the icon. Every reflective
 * path catches all exceptions and returns null, so callers must expect null from any of these
 * methods.
 */
package com.solrano.soft.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.solrano.base.utils.ULog;
import com.solrano.soft.bean.AppInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AppUtil {
	/**
	 * 
	 * @param pAppPath
	 * @return null if can't
	 */
	public static Signature[] getUnInstalledSignature(String pAppPath) {
		try {
			// Reflection uses a parser constructor that takes the path, and a four-argument
			// parsePackage. If either is absent on the running platform, the lookup throws and the
			// method returns null.
			String PATH_PackageParser = "android.content.pm.PackageParser";
			Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
			Class<?>[] typeArgs = { String.class };
			Constructor<?> pkgParserCt = pkgParserCls.getConstructor(typeArgs);
			Object[] valueArgs = { pAppPath };
			Object pkgParser = pkgParserCt.newInstance(valueArgs);

			// 这个是与显示有关的, 里面涉及到一些像素显示等等, 我们使用默认的情况
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			// Default metrics are enough because only certificates are read, not resources.
			localDisplayMetrics.setToDefaults();

			File file = new File(pAppPath);// TYPE - File
			Method pkgParser_parsePackageMtd = pkgParserCls.getMethod(
					"parsePackage", new Class<?>[] { File.class, String.class,
							DisplayMetrics.class, int.class });
			valueArgs = new Object[] { file, pAppPath, localDisplayMetrics, 0 };
			Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser,
					valueArgs);
			if (pkgParserPkg == null) {
				ULog.w("error  invoke result is null");
				return null;
			}

			Class<?> packageClz = Class.forName("android.content.pm.PackageParser$Package");
			Method colm = pkgParserCls.getMethod("collectCertificates", new Class<?>[] {
					packageClz, int.class });

			Field mSignatures = packageClz.getField("mSignatures");
			// collectCertificates fills mSignatures on the parsed package in place, so the field
			// is read only after this call.
			colm.invoke(pkgParser, new Object[] { pkgParserPkg,
					PackageManager.GET_SIGNATURES });

			Object result = mSignatures.get(pkgParserPkg);
			if (result != null && result instanceof Signature[]) {
				return (Signature[]) result;
			}
		} catch (Exception e) {
			ULog.w("get unInstall apk signature error", e);
		}

		return null;

	}
	
	
	public static AppInfo getUnInstallInfo(Context context, String not_instanll_apk) {

		PackageManager pm = context.getPackageManager();
		// getPackageArchiveInfo returns null for a file it cannot parse, and the method then
		// returns null.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(not_instanll_apk,
				PackageManager.GET_ACTIVITIES);
		AppInfo softEntity = null;
		if (packageInfo != null) {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			softEntity = new AppInfo();
			softEntity.mPkgName = appInfo.packageName;
			softEntity.mVersionName = packageInfo.versionName;
			softEntity.mVersionCode=packageInfo.versionCode;
			softEntity.mLocaltion = not_instanll_apk;
			// This label may be null when the reflective read fails, or when the manifest has
			// neither a label resource nor a name.
			String label = (String) getUninstallApk(context, not_instanll_apk, true);

			softEntity.mAppName = label;
			// The size is the APK file length in bytes, and 0 if the file is missing.
			softEntity.mAppSize = new File(not_instanll_apk).length();

		}
		return softEntity;
	}

	public static Drawable getUninstallAPKIcon(Context context,
			String pSwapSoftWare) {

		return (Drawable) getUninstallApk(context, pSwapSoftWare, false);

	}

	private static Object getUninstallApk(Context context,
			String pSwapSoftWare, boolean label_icon) {
		try {
			String PATH_PackageParser = "android.content.pm.PackageParser";
			String PATH_AssetManager = "android.content.res.AssetManager";

			/**
			 * 反射得到pkgParserCls对象并实例化,无参
			 */
			Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
			// This variant uses the no-argument parser constructor and the two-argument
			// parsePackage(File, int), found with getDeclaredMethod.
			Class<?>[] typeArgs = new Class[0];
			Constructor<?> pkgParserCt = pkgParserCls
					.getConstructor(typeArgs);
			Object[] valueArgs = new Object[0];
			Object pkgParser = pkgParserCt.newInstance(valueArgs);

			/**
			 * 从pkgParser中得到 parsePackage 方法
			 */
			typeArgs = new Class[2];
			typeArgs[0] = File.class;
			typeArgs[1] = int.class;
			Method pkgParser_parsePackageMtd = pkgParserCls
					.getDeclaredMethod("parsePackage", typeArgs);

			/**
			 * 执行 pkgParser_parsePackageMtd 方法并返回
			 */
			valueArgs = new Object[2];
			valueArgs[0] = new File(pSwapSoftWare);
			valueArgs[1] = 0;
			Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser,
					valueArgs);

			/**
			 * 从返回的对象得到名为"applicationInfo"的字段对象
			 */
			Field appInfoFld = pkgParserPkg.getClass().getDeclaredField(
					"applicationInfo");

			/**
			 * 从对象"pkgParserPkg"得到字段"appInfoFld"的ApplicationInfo对象
			 */
			ApplicationInfo info = (ApplicationInfo) appInfoFld
					.get(pkgParserPkg);

			/**
			 * 反射得到assetMagCls对象并实例化,无参
			 */
			Class<?> assetMagCls = Class.forName(PATH_AssetManager);
			Constructor<?> assetMagCt = assetMagCls.getConstructor((Class[]) null);
			// An AssetManager is built over the APK path so that the APK's own label and icon
			// resource ids can be resolved. The app's resources could not resolve them.
			Object assetMag = assetMagCt.newInstance((Object[]) null);

			/**
			 * 从assetMagCls类得到 addAssetPath 方法
			 */
			typeArgs = new Class[1];
			typeArgs[0] = String.class;
			Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
					"addAssetPath", typeArgs);

			/**
			 * 执行assetMag_addAssetPathMtd 方法
			 */
			valueArgs = new Object[1];
			valueArgs[0] = pSwapSoftWare;
			assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);

			/**
			 * 得到Resources对象并实例化,有参数
			 */
			Resources res = context.getResources();
			typeArgs = new Class[3];
			typeArgs[0] = assetMag.getClass();
			typeArgs[1] = res.getDisplayMetrics().getClass();
			typeArgs[2] = res.getConfiguration().getClass();
			Constructor<Resources> resCt = Resources.class
					.getConstructor(typeArgs);
			valueArgs = new Object[3];
			valueArgs[0] = assetMag;
			valueArgs[1] = res.getDisplayMetrics();
			valueArgs[2] = res.getConfiguration();
			// The new Resources takes the caller's display metrics and configuration, so the label
			// locale and icon density follow the current device settings.
			res = resCt.newInstance(valueArgs);

			// A true flag asks for the label, which is the label resource if present, else the raw
			// name. A false flag asks for the icon, which is null when the manifest has no icon.
			if (label_icon && (info.labelRes != 0)) { // 获取该应用程序的名称
				return res.getString(info.labelRes);
			} else if (label_icon) { // 无名称资源时返回 info.name
				return info.name;
			}
			if (!label_icon && (info.icon != 0)) { // 获取该应用程序的图标
				return res.getDrawable(info.icon);
			}
		} catch (Exception e) {

		}
		// Reached when the icon id is 0 or any reflective step throws, since exceptions are
		// swallowed.
		return null;

	}
	
	

}
