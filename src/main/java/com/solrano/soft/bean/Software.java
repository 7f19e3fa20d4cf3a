/*
 * Adds description, id, download URL, icon URLs, score, download count, time, pay type and
 * language to BaseSoft.
 */
package com.solrano.soft.bean;

public class Software extends BaseSoft {

	private static final long serialVersionUID = -1539702087587815733L;

	/**
	 * desc
	 */
	public String mDesc;
	/**
	 * app id
	 */
	public int mId;
	/**
	 * loadurl
	 */
	public String mLoadUrl;
	/**
	 * icon url
	 */
	public String mIconUrl;

	public String mMediumIcon;
	/**
	 * score
	 */
	public int mScore;
	/**
	 * loadcount
	 */
	public int mLoadCount;
	/**
	 * update time
	 */
	public String mTime;

	public int mPayType;

	/**
	 * Declares its own mEName, which hides BaseSoft.mEName: a Software-typed reference reads this
	 * one, which starts as an empty string.
	 */
	public String mEName = "";

	public String mLauguage = "";
}
