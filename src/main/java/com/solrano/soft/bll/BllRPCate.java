/*
 * Loads category lists for rings, wallpapers and a third category set, and parses them into RPCate
 * objects in myCates. Each public method chooses a URL and parameter, and getList builds a cache
 * file path from them before calling BllObject.Get. startTag opens a category at any of three
 * element names, and endTag stores it when the matching closing tag arrives.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.config.BasePath;
import com.solrano.soft.bean.RPCate;
import com.solrano.soft.config.UrlCfg;

import java.util.ArrayList;

/**
 *  分类列表
 */
public class BllRPCate extends BllXmlPull {
	private static final long serialVersionUID = -7289642656830777885L;
	/**
	 * Category being filled; transient, so it is not serialized.
	 */
	transient RPCate cate;
	public ArrayList<RPCate> myCates = new ArrayList<RPCate>();
	
	@Override
	public boolean isEmpty() {
		return myCates.isEmpty();
	}
	
	public BllRPCate getRingCate(Context context){
		return getList(context, 
				UrlCfg.URL_RING_CATE,
				"", false);
	}
	
	public BllRPCate getPaperCate(Context context){
		return getList(context, 
				UrlCfg.URL_PAPER_CATE,
				"", false);
	}
	
	public BllRPCate getPFCate(Context context){
		// Fixed class id 3 selects the set served from the generic category URL.
		String param = "classid=3";
		return getList(context, 
				UrlCfg.URL_CATE,
				param, false);
	}

	private BllRPCate getList(Context context, String url, String urlParam, boolean forceFresh){
		// The cache file name is the hash code of URL plus parameter appended to the cache
		// directory; a negative hash gives a name that begins with a minus sign.
		String path = BasePath.getCachePath("");
		path += (url + urlParam).hashCode();
		// All three callers pass false for forceFresh, so the argument given here is always true.
		BllRPCate b = (BllRPCate) BllObject.Get(this, context, url, urlParam, null, path,!forceFresh, true);
		return b!=null?b:this;
	}
	
	@Override
	public void startTag(String tagName) throws Exception {
		// All three element names create the same RPCate, so one parser handles ring, paper and
		// app category replies.
		if ("ringclass".equals(tagName) || "paperclass".equals(tagName) || "appclass".equals(tagName)) {
			cate = new RPCate();
		} else if(cate != null){
			if("classid".equals(tagName)){
				cate.myId = getTextInt();
			}else if("classname".equals(tagName)){
				cate.myName = getText();
			}else if("nums".equals(tagName)){
				cate.myCount = getTextInt();
			}else if("picurl".equals(tagName)){
				// picurl and icon both fill myIconUrl; whichever comes later in an item overwrites
				// the other.
				cate.myIconUrl = getText();
			}else if("icon".equals(tagName)){
				cate.myIconUrl = getText();
			}else {
				super.startTag(tagName);
			}
		}else {
			super.startTag(tagName);
		}
	}
	
	@Override
	protected void endTag(String tagName) throws Exception {
		if(cate != null 
				&& ("ringclass".equals(tagName) || "paperclass".equals(tagName) || "appclass".equals(tagName))){
			myCates.add(cate);
			cate = null;
		}
		// Runs after an item is stored as well, so the superclass sees every closing tag, unlike
		// the other parsers in this package.
		super.endTag(tagName);
	}
	
}
