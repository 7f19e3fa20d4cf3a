package com.solrano.soft.bean;

public class CateItem extends Item {

	private static final long serialVersionUID = 887739060794526605L;
	/**
	 * class name
	 */
	public String className;
	public int classId;
	/**
	 * Filled from the classid the list request was made for.
	 */
	public int parentId;
	/** count of items in the cate */
	public int appCount;
	/**
	 * icon url
	 */
	public String iconUrl;

}
