/*
 * Loads category lists from UrlCfg.URL_CATE and parses the XML reply into CateItem objects. The
 * software, game and prettify methods send a fixed classid of 1, 2 or 3 and go through
 * getCateList, which caches the result. getSubCate fetches without a cache tag. Each call sets
 * myParentId before the fetch so that startTag can stamp it onto every parsed item. startTag and
 * endTag share cateItem as the item under construction between an appclass open tag and its close
 * tag.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.config.BasePath;
import com.solrano.soft.bean.CateItem;
import com.solrano.soft.config.UrlCfg;

import java.util.ArrayList;

public class BllCate extends BllXmlPull {

	private static final long serialVersionUID = 185662872741401272L;

	public ArrayList<CateItem> myCates = new ArrayList<CateItem>(20);

	private transient CateItem cateItem;
	/**
	 * Transient, so it is not written with cached results; the parser reads it, so it must be set
	 * before the fetch starts.
	 */
	public transient int myParentId = 1;

	@Override
	public boolean isEmpty() {
		return myCates.isEmpty();
	}

	public BllCate getSoftCate(Context context, CPage page, boolean forceFresh)
	{
		String params = "classid=" + 1;
		myParentId = 1;
		return getCateList(context, UrlCfg.URL_CATE, params, page, forceFresh);
	}

	public BllCate getGameCate(Context context, CPage page, boolean forceFresh)
	{
		String params = "classid=" + 2;
		myParentId = 2;
		return getCateList(context, UrlCfg.URL_CATE, params, page, forceFresh);
	}

	public BllCate getPreffityCate(Context context, CPage page, boolean forceFresh)
	{
		String params = "classid=" + 3;
		myParentId = 3;
		return getCateList(context, UrlCfg.URL_CATE, params, page, forceFresh);
	}

	public BllCate getSubCate(Context context, int classid, CPage page)
	{
		String params = String.format("classid=%d", classid);
		myParentId = classid;
		BllCate bll = (BllCate) BllObject.Get(this, context, UrlCfg.URL_CATE, params, page);
		return bll != null ? bll : this;
	}

	/**
	 * The cache key is the cache directory plus the hash of url+params, so classid=1 and classid=2
	 * map to different files; passing !forceFresh means a cached copy is used only when no refresh
	 * was asked for.
	 */
	protected BllCate getCateList(Context context, String url, String params,
			CPage page, boolean forceFresh) {
		String cacheTag = BasePath.getCachePath("") + (url + params).hashCode();
		BllCate bll = (BllCate) BllObject.Get(this, context, url, params, page, cacheTag, !forceFresh, true);
		return bll != null ? bll : this;
	}

	/**
	 * Fields are read only while an appclass element is open; any other tag goes to the base
	 * parser. parentId is assigned when classid is read, so an item without a classid tag keeps
	 * parentId 0.
	 */
	@Override
	public void startTag(String name) throws Exception {
		if ("appclass".equals(name)) {
			cateItem = new CateItem();
		} else if (cateItem != null) {
			if ("classid".equals(name)) {
				cateItem.classId = getTextInt();
				cateItem.parentId = myParentId;
			} else if ("classname".equals(name)) {
				cateItem.className = getText();
			} else if ("nums".equals(name)) {
				cateItem.appCount = getTextInt();
			} else if ("icon".equals(name)) {
				cateItem.iconUrl = getText();
			} else {
				super.startTag(name);
			}
		} else {
			super.startTag(name);
		}
	}

	/**
	 * Closing appclass adds the item and clears cateItem, so tags after it fall through to the
	 * base class.
	 */
	@Override
	protected void endTag(String name) throws Exception {
		if (cateItem != null && "appclass".equals(name)) {
			myCates.add(cateItem);
			cateItem = null;
		} else {
			super.endTag(name);
		}
	}

}
