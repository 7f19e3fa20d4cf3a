/*
 * Plain record of a ring item: id, name, URL, category, size text, count and extension.
 */
package com.solrano.soft.bean;

public class Ring {
	public int myId;
	public String myName;
	public String myUrl;
	public int myCateId;
	public String myCateName;
	/**
	 * kB
	 */
	public String mySize;
	public int myCount;
	/**
	 * suffix
	 */
	public String myExt;
}
