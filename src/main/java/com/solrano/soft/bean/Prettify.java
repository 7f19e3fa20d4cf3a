package com.solrano.soft.bean;

/**
 * 美化
 *
 */
public class Prettify{
	
	/**
	 * 美化/主题分类ID
	 */
	public int myId;
	
	/**
	 * 美化/主题分类名称
	 */
	public String myName;
	
	/**
	 * 美化/主题分类图标
	 */
	public String myIconUrl;
	
	/**
	 * 美化/主题分类应用总数
	 */
	public int myCount;
	
}
