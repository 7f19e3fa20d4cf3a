/*
 * Holds one download task: its URL, title and file name, save directory, byte counts, speed,
 * timestamps and a bit-flag state, and is Serializable so lists of seeds can be persisted by
 * RecodeInfo. The full constructor defaults the save directory from BasePath by type name,
 * defaults state and size, and copies the title into the file name. The getUnexistName methods
 * pick a name not yet used by a record in this type's entry of DownloadManager's mRecodeInfo array
 * or by a file on disk. Entering the stop or error state bumps a coding counter and zeroes the
 * speed.
 */
package com.solrano.base.download;

import android.text.TextUtils;

import com.solrano.base.config.BasePath;

import java.io.File;
import java.io.Serializable;

/**
 * 文件种子,负责下载任务
 * 
 */
public class FileSeed implements Serializable {

	private static final long serialVersionUID = 5146641481075487258L;
	/**
	 * Each value carries a name used as the save-path segment and key prefix, and an int used as
	 * an array index; the ints 0..2 match declaration order, which keeps RecodeInfo's array, sized
	 * from values().length, in range.
	 */
	public enum FileType {
		SOFT("app",0),RING("ring",1),PAPER("wallpaper",2);
		private String myName;
		private int myType;
		FileType(String name,int type) {
			myName=name;
			myType=type;
		}
		public String getNameValue() {
			return myName;
		}
		public int getTypeValue(){
			return myType;
		}
	};

	private String mURL;
	private String mFileName;
	private String mTitile;
	private String mSavePath;

	/**
	 * -1 marks an unknown size; reset restores it.
	 */
	private int mFileSize = -1;
	private int mLoadedSize = 0;
	/**
	 * Cleared to zero, together with uTime, when RecodeInfo reloads records.
	 */
	private int uLoadedSize = 0;

	public String mySummary;
	public String myIcon;
	
	private long uTime;
	private long mTime;
	private double mSpeed;
	
	/**
	 * Each non-zero state is a distinct single bit so isState can mask-test; UNKNOW is 0 and
	 * therefore never matches isState.
	 */
	public static final int UNKNOW = 0;
	public static final int DOWNLOADING = 1<<1;
	public static final int DOWNLOAD_WAITING = 1<<2;
	public static final int DOWNLOAD_STOP = 1<<4;
	public static final int DOWNLOAD_ERROR = 1<<5;
	public static final int DOWNLOAD_FINISH = 1<<3;
	
	private int mState = UNKNOW;
	/**
	 * Incremented by setState on stop or error and by RecodeInfo.downloadFileSeed on each start;
	 * reset and reload set it back to 0.
	 */
	private int loadCoding;
	private boolean isOpen;

	public final FileType myType;
	public String myReferenceId;
	
	public FileSeed(String url, FileType type,String referenceId) {
		this(url,null, type,referenceId,null,null,null);
	}
	
	public FileSeed(String url, String title, FileType type,String referenceId) {
		this(url,title, type,referenceId,null,null,null);
	}

	/**
	 * A null URL becomes "" so the hashCode fallback and URL comparisons have a string to work
	 * with; an empty savePath falls back to the download path for the type name, and null state
	 * and size default to UNKNOW and -1.
	 */
	public FileSeed(String url, String title, FileType type,String referenceId, String savePath, Integer state, Integer size) {
		mURL = (url == null) ? "" : url;
		myType = type;
		myReferenceId=referenceId;
		mTitile = title;
		mSavePath = TextUtils.isEmpty(savePath) ? BasePath.getDownloadPath(myType.getNameValue()) : savePath;
		setTime(System.currentTimeMillis());
		setState(state != null ? state : UNKNOW);
		setFileSize(size != null ? size : -1);
		mFileName = mTitile;
	}

	/**
	 * Clears progress, state, speed and coding and restamps the time, but keeps the URL, names and
	 * save path.
	 */
	public void reset(){
		mFileSize = -1;
		mLoadedSize = 0;
		mState = UNKNOW;
		uLoadedSize = 0;
		mSpeed = 0;
		loadCoding = 0;
		setTime(System.currentTimeMillis());
	}

	/**
	 * Returns from the last dot to the end, lowercased, dot included: "Song.MP3" gives ".mp3";
	 * null input or no dot gives null.
	 */
	public static String getSuffix(String retfileName) {
		String suffix = null;
		if (retfileName != null) {
			int fileSuffixDot = retfileName.lastIndexOf("."); //$NON-NLS-1$
			if (fileSuffixDot != -1) {
				suffix = retfileName.substring(fileSuffixDot).toLowerCase();
			}
		}
		return suffix;
	}

	/**
	 * Example: filename "a.apk" and title "Game" give "Game.apk"; title "Game.apk" is returned
	 * unchanged.
	 */
	public String addSuffixTo(String filename,String title) {
		String suffix = getSuffix(filename);
		if (suffix != null&&!title.endsWith(suffix)) {
			return title + suffix; //$NON-NLS-1$
		}
		return title;
	}
	
	/**
	 * 得到不存在文件的文件名，加后缀
	 * 
	 * @param retfileName
	 * @return
	 */
	public String getUnexistName(String retfileName,String suffix) {
		if(suffix==null){
			suffix="";
		}
		// An empty name falls back to the URL's hashCode as a decimal string, which can be
		// negative.
		if (retfileName == null || retfileName.length() == 0) {
			retfileName = mURL.hashCode() + "";
		}
		retfileName = retfileName.trim();
		// Names over 14 characters become first 8 + "..." + last 6, e.g. "abcdefghijklmnopq"
		// becomes "abcdefgh...lmnopq".
		if (retfileName.length() > 14) {
			String head = retfileName.substring(0, 8);
			String tail = retfileName.substring(retfileName.length() - 6,
					retfileName.length());
			retfileName = head + "..." + tail; //$NON-NLS-1$
		}

		RecodeInfo records = DownloadManager.getInstance().mRecodeInfo[myType.getTypeValue()];
		String title = retfileName +suffix;
		int i = 0;

		// Tries name+suffix, then name[1]+suffix, name[2]+suffix and so on until no record has
		// this URL and file name and no file exists; the directory and name are joined by plain
		// concatenation with no separator added.
		while (records.isExisted(mURL, title) != null
				|| new File(mSavePath + title).exists()) {
			i++;
			title = retfileName + "[" + i + "]"+suffix;
		}

		return title;
	}

	/**
	 * Unlike the suffix variant, this one neither shortens the name nor keeps the suffix last:
	 * "x.apk" collides to "(1)x.apk".
	 */
	public String getUnexistName(String reTitile) {
		if (reTitile == null || reTitile.length() == 0) {
			reTitile = mURL.hashCode() + "";
		}
		reTitile = reTitile.trim();

		RecodeInfo records = DownloadManager.getInstance().mRecodeInfo[myType.getTypeValue()];
		String titile = reTitile; 
		int i = 0;

		while (records.isExisted(mURL, titile) != null
				|| new File(mSavePath + titile).exists()) {
			i++;
			titile = "(" + i + ")" + reTitile; 
		}
		return titile;
	}

	public String getURL() {
		return mURL;
	}

	public void setURL(String url) {
		mURL = url;
	}

	public String getFileName() {
		// The " unknow" placeholder (with a leading space) is stored, so getAbsolutePath and later
		// lookups see it too.
		if (TextUtils.isEmpty(mFileName)) {
			mFileName = " unknow"; //$NON-NLS-1$
		}
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public String getSavePath() {
		return mSavePath;
	}

	public String getAbsolutePath() {
		return mSavePath + mFileName;
	}

	public String getTitle() {
		return mTitile;
	}

	public void setTitle(String mTitle) {
		this.mTitile = mTitle;
	}

	public int getFileSize() {
		return mFileSize;
	}
	
	public void setFileSize(int size) {
		mFileSize = size;
	}

	public long getTime() {
		return mTime;
	}
	
	public int getuLoadedSize() {
		return uLoadedSize;
	}
	
	public void setuLoadedSize(int uLoadedSize) {
		this.uLoadedSize = uLoadedSize;
	}

	private void setTime(long mTime) {
		this.mTime = mTime;
	}
	
	public int getLoadedSize() {
		return mLoadedSize;
	}

	public void setLoadedSize(int loadedSize) {
		mLoadedSize = loadedSize;
	}
	
	/**
	 * True only on exact equality, so an unknown size of -1 never matches a non-negative loaded
	 * count.
	 */
	public boolean isLoadFinish(){
		return mFileSize==mLoadedSize;
	}

	public int getState() {
		return mState;
	}
	
	public double getSpeed() {
		return mSpeed;
	}

	public void setSpeed(double d) {
		this.mSpeed = d;
	}

	/**
	 * Stop and error each increment coding and zero the speed before the state is stored; other
	 * states leave both alone.
	 */
	public void setState(int state) {
		if(state==DOWNLOAD_STOP){
			setCoding(loadCoding + 1);
			setSpeed(0);
		}
		if(state==DOWNLOAD_ERROR){
			setCoding(loadCoding + 1);
			setSpeed(0);
		}
		this.mState = state;
	}
	
	/**
	 * Passing several flags OR-ed together tests whether any one of them is set.
	 */
	public boolean isState(int s){
		return (mState&s)!=0;
	}

	public int getCoding() {
		return loadCoding;
	}

	public void setCoding(int coding) {
		this.loadCoding = coding;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public long getuTime() {
		return uTime;
	}

	public void setuTime(long uTime) {
		this.uTime = uTime;
	}

	/**
	 * Seeds without a reference id are not entered into RecodeInfo's key map by downloadFileSeed.
	 */
	public boolean isNeedInfo() {
		return TextUtils.isEmpty(myReferenceId);
	}
	
	/**
	 * Example: type RING with id "42" gives "ring42"; a null id gives "ringnull".
	 */
	public String getKey(){
		return myType.getNameValue()+myReferenceId;
	}
}
