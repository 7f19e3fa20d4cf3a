/*
 * Builds the app's directory paths: the internal files dir and a folder on external storage with
 * download, data and cache subfolders. init must run first; it fills the static fields and creates
 * the three subfolders. The append getters add a subpath under one of them and create it on
 * demand.
 */
package com.solrano.base.config;

import android.content.Context;
import android.text.TextUtils;

import com.solrano.base.utils.UFile;

import java.io.File;

public class BasePath {
	/**目录信息-相对**/
	public static String PACK_FILESDIR_PATH;//软件默认安装路径
	public static String DATA_EXSTORAGE_PATH;//内置卡，软件安装路径名
	public static String DATA_EXSTORAGE_DOWN;//内置卡，软件安装路径名下载目录
	public static String DATA_EXSTORATE_DATA;//内置卡，软件安装路径名数据目录
	public static String DATA_EXSTORAGE_CACHE;//内置卡，软件安装路径名缓存目录
	
	/**
	 * 初始化功能 卡检测等功能
	 * @param dirPath 默认目录 
	 * 	pathPackage：dirPath文件夹保存
	 * 	dataExstorage：dirPath/download文件夹保存
	 * 	cacheExstorage：dirPath/cache文件夹保存
	 * 	userdataExstorage：dirPath/data文件夹保存
	 */
	public static void init(Context context,String dirPath){
		// getFilesDir() returns a File, and the concatenation uses its path string.
		PACK_FILESDIR_PATH = context.getFilesDir() + File.separator;
		//内置卡目录
		if(!dirPath.endsWith(File.separator)){
			dirPath = dirPath + File.separator;
		}
		// Example: dirPath "myapp" becomes "myapp/", giving external root + "/myapp/" and a
		// download folder of external root + "/myapp/download/".
		DATA_EXSTORAGE_PATH = UFile.getExCardPath() + File.separator + dirPath;
		//下载目录
		DATA_EXSTORAGE_DOWN = DATA_EXSTORAGE_PATH + "download" + File.separator;
		//数据目录
		DATA_EXSTORATE_DATA = DATA_EXSTORAGE_PATH + "data" + File.separator;
		//缓存目录
		DATA_EXSTORAGE_CACHE = DATA_EXSTORAGE_PATH + "cache" + File.separator;

		// The results are ignored, so a folder that cannot be created is only noticed when a
		// getter later tries it.
		UFile.openOrCreatDir(DATA_EXSTORAGE_DOWN);
		UFile.openOrCreatDir(DATA_EXSTORAGE_CACHE);
		UFile.openOrCreatDir(DATA_EXSTORATE_DATA);

	}
	/**
	 * 得到内部目录(无需判断SD卡,最保险的地方)
	 */
	public static String getInternalPath(){
		if(UFile.openOrCreatDir(PACK_FILESDIR_PATH)){
			return PACK_FILESDIR_PATH;
		}
		// Null when the internal directory cannot be opened or created.
		return null;
	}
	
	/**
	 * 得到软件的下载目录
	 */
	public static String getDownloadPath(){
		// Unlike the getters that take a subpath, this returns the field unchecked, null before
		// init.
		return DATA_EXSTORAGE_DOWN;
	}
	/**
	 * 得到软件的下载目录
	 * @param append 下载子目录 
	 */
	public static String getDownloadPath(String append){
		return getFullPath(DATA_EXSTORAGE_DOWN, append);
	}
	/**
	 * 得到软件的缓存目录
	 * @param append 缓存子目录
	 */
	public static String getCachePath(String append){
		return getFullPath(DATA_EXSTORAGE_CACHE, append);
	}
	/**
	 * 得到软件数据的存储目录
	 * @param append 数据子目录
	 */
	public static String getDataPath(String append){
		return getFullPath(DATA_EXSTORATE_DATA,append);
	}
	/**自定义目录**/
	static String getFullPath(String root,String append){
		// Example: root "/x/cache/" with append "img" gives "/x/cache/img/". A null or empty
		// append gives the root itself, which already ends in a separator.
		if(TextUtils.isEmpty(append)){append = "";}
		if(!((root+append).endsWith(File.separator))){
			//默认以斜杠结尾
			append += File.separator;
		}
		String cacheDir = root + append;
		//判断目录是否能创建
		if(!(UFile.openOrCreatDir(cacheDir))){
			// A failure gives an empty string, not null as getInternalPath() does.
			cacheDir = "";
		}
		return cacheDir;
	}
}
