/*
 * Keeps per-FileType download records: an active list and a finished list of FileSeeds, plus one
 * static map from seed key to seed shared by all types. getInstance loads each type's instance
 * from a serialized file under the data path, or creates an empty one, and caches it in a static
 * array indexed by type value. downloadFileSeed admits a seed and starts it only while fewer than
 * MAX_DOWN_NUM seeds are downloading, otherwise marks it waiting; resumeOneWatingFileSeed later
 * promotes the first waiting seed. Init runs after each load, dropping records whose file is gone,
 * moving finished seeds across and turning interrupted downloads into stopped ones.
 */
package com.solrano.base.download;

import com.solrano.base.config.BasePath;
import com.solrano.base.utils.UObjectIO;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RecodeInfo implements Serializable {
	private static final long serialVersionUID = -7561751879361536011L;

	/**
	 * Created on first getInstance call and indexed by FileType.getTypeValue.
	 */
	private static RecodeInfo[] recodeInfo;

	// 最大下载量
	private static final int MAX_DOWN_NUM = 1;

	/**
	 * Type name, also used as the data file name under PATH.
	 */
	private final String myName;

	/**
	 * Static, so it is shared by every type and not part of the serialized instance; Init rebuilds
	 * it from each loaded instance, and the type-name prefix in each key keeps types apart.
	 */
	public final static HashMap<String, FileSeed> myRecodeMap = new HashMap<String, FileSeed>();
	/**
	 * 下载任务列表
	 */
	private List<FileSeed> mList = new LinkedList<FileSeed>();
	/**
	 * removeToFinished inserts at the front, addFinishRecode appends at the end.
	 */
	private List<FileSeed> mFinishedList = new LinkedList<FileSeed>();
	public static final String PATH = BasePath.getDataPath(""); //$NON-NLS-1$

	public int getDealingCount() {
		return mList.size();
	}

	public int getFinishCount() {
		return mFinishedList.size();
	}

	/**
	 * Returns a new list; changing it does not affect the records.
	 */
	public List<FileSeed> getLoadingList() {
		List<FileSeed> loadingList = new LinkedList<FileSeed>();
		for (FileSeed item : mList) {
			if (item.isState(FileSeed.DOWNLOADING)) {
				loadingList.add(item);
			}
		}
		return loadingList;
	}

	public int getLoadingListSize() {
		int size = 0;
		for (FileSeed item : mList) {
			if (item.isState(FileSeed.DOWNLOADING)) {
				size++;
			}
		}
		return size;
	}

	/**
	 * Promotes at most one seed per call and only while below the limit; returns null when the
	 * limit is reached or nothing is waiting.
	 */
	public FileSeed resumeOneWatingFileSeed() {
		if (getLoadingListSize() < MAX_DOWN_NUM) {
			for (FileSeed item : mList) {
				if (item.isState(FileSeed.DOWNLOAD_WAITING)) {
					item.setState(FileSeed.DOWNLOADING);
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * With MAX_DOWN_NUM at 1: if another seed is downloading, this one is marked waiting and null
	 * is returned; otherwise it is marked downloading, its coding is incremented and it is
	 * returned. Errored seeds are reset first so they restart from zero.
	 */
	public FileSeed downloadFileSeed(FileSeed mFileSeed) {
		if (mFileSeed == null) {
			return null;
		}

		if (!mList.contains(mFileSeed)) {
			mList.add(mFileSeed);
			if (!mFileSeed.isNeedInfo()) {
				myRecodeMap.put(mFileSeed.getKey(), mFileSeed);
			}
		}

		if (mFileSeed.isState(FileSeed.DOWNLOAD_ERROR)) {
			mFileSeed.reset();
		}

		if (getLoadingListSize() >= MAX_DOWN_NUM) {
			mFileSeed.setState(FileSeed.DOWNLOAD_WAITING);
			return null;
		} else {
			mFileSeed.setState(FileSeed.DOWNLOADING);
			mFileSeed.setCoding(mFileSeed.getCoding() + 1);
		}
		return mFileSeed;
	}

	/**
	 * Indexes past the end give null; a negative index reaches LinkedList.get, which throws.
	 */
	public FileSeed FinishGet(int i) {
		if (i > mFinishedList.size() - 1)
			return null;

		return mFinishedList.get(i);
	}

	public FileSeed NotFinishGet(int i) {
		if (i > mList.size() - 1)
			return null;

		return mList.get(i);
	}

	/**
	 * 查看是否已经存在
	 * 
	 * @param url
	 * @return
	 */
	public FileSeed isExisted(String url, String title) {
		// Exact match on URL and file name, active list first; getFileName may substitute "
		// unknow" for an empty name.
		for (FileSeed item : mList) {
			if (item.getURL().equals(url) && item.getFileName().equals(title)) {
				return item;
			}
		}

		for (FileSeed item : mFinishedList) {
			if (item.getURL().equals(url) && item.getFileName().equals(title)) {
				return item;
			}
		}
		return null;
	}

	public FileSeed isExisted(String url) {
		for (FileSeed item : mList) {
			if (item.getURL().equals(url)) {
				return item;
			}
		}

		for (FileSeed item : mFinishedList) {
			if (item.getURL().equals(url)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 查看是否已经完成
	 * 
	 * @param url
	 * @return
	 */
	public FileSeed isExistedFinish(String url) {
		// Matches when the stored URL contains the argument, so a short fragment can match several
		// seeds; the first in list order wins.
		for (FileSeed item : mFinishedList) {
			if (item.getURL().indexOf(url) != -1) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 查看是否已存在正在下载
	 * 
	 * @param url
	 * @return
	 */
	public FileSeed isExistedDowning(String url) {
		for (FileSeed item : mList) {
			if (item.getURL().indexOf(url) != -1) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Matches file names ending with title; with bystate true only seeds whose time is under 24
	 * hours old (86,400,000 ms) count, the time being set at construction or reset.
	 */
	public FileSeed isExistedByName(String title, boolean bystate) {
		for (FileSeed item : mList) {
			if (!item.getFileName().endsWith(title)) {
				continue;
			}
			if (!bystate) {
				return item;
			}
			boolean flag = (System.currentTimeMillis() - item.getTime()) < (1000 * 60 * 60 * 24);
			if (flag) {
				return item;
			}
		}

		for (FileSeed item : mFinishedList) {
			if (!item.getFileName().endsWith(title)) {
				continue;
			}
			if (!bystate) {
				return item;
			}
			boolean flag = (System.currentTimeMillis() - item.getTime()) < (1000 * 60 * 60 * 24);
			if (flag) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Active list only; isExistFinishDown does the same over the finished list.
	 */
	public FileSeed isExistDown(String id) {
		for (FileSeed item : mList) {
			if (item.myReferenceId.equals(id)) {
				return item;
			}
		}
		return null;
	}

	public FileSeed isExistFinishDown(String id) {
		for (FileSeed item : mFinishedList) {
			if (item.myReferenceId.equals(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * remove drops the key from the map, so it is put back before the seed goes to the head of the
	 * finished list.
	 */
	public void removeToFinished(FileSeed seed) {
		remove(seed);
		myRecodeMap.put(seed.getKey(), seed);
		mFinishedList.add(0, seed);
	}
	
	/**
	 * The map entry is removed by key even if the seed was in neither list.
	 */
	public void remove(FileSeed seed) {
		if (mList.contains(seed)) {
			mList.remove(seed);
		}
		if (mFinishedList.contains(seed)) {
			mFinishedList.remove(seed);
		}
		myRecodeMap.remove(seed.getKey());
	}

	public void removeAllNotFinish() {
		for(FileSeed seed1:mList){
			myRecodeMap.remove(seed1.getKey());
		}
		mList.clear();
	}

	public void removeAllFinish() {
		for(FileSeed seed1:mFinishedList){
			myRecodeMap.remove(seed1.getKey());
		}
		mFinishedList.clear();
	}

	/**
	 * 不在下载列表的添加，一般用于下载完成时调用
	 * 
	 * @param seed
	 */
	public void addFinishRecode(FileSeed seed) {
		// Null is ignored; the seed is appended without checking for duplicates.
		if (seed != null) {
			myRecodeMap.put(seed.getKey(), seed);
			mFinishedList.add(seed);
		}
	}

	/**
	 * Serializes the whole instance, both lists included, to PATH plus the type name.
	 */
	public synchronized void saveToFile() {
		UObjectIO.saveObject(this, PATH+myName);
	}

	public static RecodeInfo readFromFile(String type) {
		try {
			// Restricts the data directory to owner access before reading; a failure is only
			// printed and the read still proceeds.
			String[] command = { "chmod", "700", PATH }; //$NON-NLS-1$
			Runtime.getRuntime().exec(command).waitFor();

		} catch (Exception e) {
			e.printStackTrace();
		}

		RecodeInfo info = (RecodeInfo) UObjectIO.readObject(PATH+type);
		Init(info);
		return info;
	}

	/**
	 * Shares the given instance's lists rather than copying them.
	 */
	private RecodeInfo(RecodeInfo info){
		mList = info.mList;
		mFinishedList = info.mFinishedList;
		myName=info.myName;
	}
	
	private RecodeInfo(String type){
		myName=type;
	}
	
	/**
	 * The lazy creation and caching here are not synchronized.
	 */
	public static RecodeInfo getInstance(FileSeed.FileType type) {
		if (recodeInfo == null) {
			recodeInfo = new RecodeInfo[FileSeed.FileType.values().length];
		}
		
		RecodeInfo instance;
		if(recodeInfo[type.getTypeValue()]!=null){
			instance = recodeInfo[type.getTypeValue()];
		} else {
			instance = readFromFile(type.getNameValue());
			if (instance == null) {
				instance = new RecodeInfo(type.getNameValue());
			}
			recodeInfo[type.getTypeValue()] = instance;
		}

		return instance;
	}

	/**
	 * Normalizes a freshly read instance: replaces null lists and registers every surviving seed
	 * in the static map.
	 */
	private static void Init(RecodeInfo instance) {

		if (instance == null) {
			return;
		}
		if (instance.mList == null) {
			instance.mList = new LinkedList<FileSeed>();
		}
		if (instance.mFinishedList == null) {
			instance.mFinishedList = new LinkedList<FileSeed>();
		}
		for (Iterator<FileSeed> iter = instance.mList.iterator(); iter
				.hasNext();) {
			FileSeed item = iter.next();
			// A record whose file is missing is removed outright and never added to the map.
			File file = new File(item.getSavePath() + item.getFileName());
			if (!file.exists()) {
				iter.remove();
				continue;
			}
			myRecodeMap.put(item.getKey(), item);
			// Finished seeds move to the head of the finished list; waiting or downloading seeds
			// become stopped, which bumps coding, then coding is zeroed below.
			if (item.isState(FileSeed.DOWNLOAD_FINISH)) {
				iter.remove();
				instance.mFinishedList.add(0, item);
			} else if (item.isState(FileSeed.DOWNLOAD_WAITING)
					|| item.isState(FileSeed.DOWNLOADING)) {
				item.setState(FileSeed.DOWNLOAD_STOP);
			}
			item.setOpen(false);
			item.setuLoadedSize(0);
			item.setuTime(0);
			item.setCoding(0);
		}
		// Finished records keep their coding; only open flag and u-counters are cleared.
		for (Iterator<FileSeed> iter = instance.mFinishedList.iterator(); iter
				.hasNext();) {
			FileSeed item = iter.next();
			File file = new File(item.getSavePath() + item.getFileName());
			if (!file.exists()) {
				iter.remove();
				continue;
			}
			item.setOpen(false);
			item.setuLoadedSize(0);
			item.setuTime(0);
			myRecodeMap.put(item.getKey(), item);
		}
	}

	/**
	 * Prunes finished records whose files are gone, also removing their map keys; the active list
	 * is untouched.
	 */
	public static void checkFinish(RecodeInfo instance) {

		if (instance == null) {
			return;
		}
		if (instance.mFinishedList == null) {
			instance.mFinishedList = new LinkedList<FileSeed>();
		}
		for (Iterator<FileSeed> iter = instance.mFinishedList.iterator(); iter
				.hasNext();) {
			FileSeed item = iter.next();
			File file = new File(item.getSavePath() + item.getFileName());
			if (!file.exists()) {
				iter.remove();
				myRecodeMap.remove(item.getKey());
			}
		}
	}
}
