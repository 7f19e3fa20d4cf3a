/*
 * Extends Software with category and parent ids, info texts, a topic id, preview pictures and a
 * list of related BaseSoft entries, all filled by BllDetail's parser.
 */
package com.solrano.soft.bean;

import java.util.ArrayList;

public class SoftDetail extends Software{
	private static final long serialVersionUID = -870913033002000627L;
	/**
	 * parent id
	 */
	public int mPid;
	/**
	 * p name
	 */
	public String mPName;
	/**
	 * class id
	 */
	public int mCateId;
	/**
	 * class name
	 */
	public String mCateName;
	
	public String mInfo;
	
	public String mUpInfo;
	
	public int mTopicId;
	
	public ArrayList<PicDownItem> mPics = new ArrayList<PicDownItem>();
	
	public ArrayList<BaseSoft> mSofts = new ArrayList<BaseSoft>();
	
	public SoftDetail(){
	}

	/**
	 * Copies the listed Software fields and the enabled flag; mMediumIcon, mPayType and mLauguage
	 * keep their defaults, and both lists start empty.
	 */
	public SoftDetail(Software soft){
		mId = soft.mId;
		mDesc = soft.mDesc;
		mIconUrl = soft.mIconUrl;
		mLoadCount = soft.mLoadCount;
		mLoadUrl = soft.mLoadUrl;
		mName = soft.mName;
		mEName = soft.mEName;
		mPackage = soft.mPackage;
		mScore = soft.mScore;
		mSize = soft.mSize;
		mTime = soft.mTime;
		mVersion = soft.mVersion;
		setEnabled(soft.isEnabled());
	}
}
