/*
 * Category record whose getResources method maps its id to an Android resource id.
 */
package com.solrano.soft.bean;

import android.content.Context;

import com.solrano.base.utils.ViewHelper;

public class RPCate{
	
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
	
	/**
	 * Formats preId with myId, e.g. "cate_%d" with id 7 gives "cate_7"; if that lookup yields 0,
	 * it retries with id 0, and that result may also be 0.
	 */
	public int getResources(Context context, String preId)
	{
		int rs = ViewHelper.getResourceId(context, String.format(preId, myId));
		if(rs == 0) rs = ViewHelper.getResourceId(context, String.format(preId, 0));
		return rs;
	}
	
}
