/*
 * Mutable holder for one prettify detail as BllPDetail's parser fills it, with its score and
 * counts and two final lists that callers append to rather than replace.
 */
package com.solrano.soft.bean;

import java.util.ArrayList;

public class PFDetail {
	public int myId;
	public int myClassId;
	public int myTopid;
	public String myName;
	public String myIcon;
	public String myLoadUrl;
	public String myTime;
	public String myDesc;
	public String myContent;
	/**
	 * 星级
	 */
	public int myScore;
	public int myCount;
	public int myFavCount;
	public int myShareCount;
	/**
	 * 下载资源列表
	 */
	public final ArrayList<Software> myDownRes = new ArrayList<Software>();
	public final ArrayList<PicDownItem> myPics = new ArrayList<PicDownItem>();
}
