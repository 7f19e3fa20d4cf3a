/*
 * Fetches software lists for home sections, categories, search, downloads, recommendations, themes
 * and update checks, and parses each app element into a Software in mySofts. Cacheable lists go
 * through getList, which derives a cache file from URL and parameters before calling
 * BllObject.Get. The other queries call Get or Post directly. startTag opens a Software at each
 * app tag and fills it from child tags, and endTag adds it to the list when the app element
 * closes. Every query returns this object when the call gives null.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.config.BasePath;
import com.solrano.base.net.UHttp;
import com.solrano.soft.bean.Software;
import com.solrano.soft.config.UrlCfg;

import java.util.ArrayList;

public class BllSoftware extends BllXmlPull {
	private static final long serialVersionUID = -3115624775397563033L;
	
	/**
	 * App being filled; transient, so it is not serialized.
	 */
	protected transient Software soft;
	public ArrayList<Software> mySofts = new ArrayList<Software>(20);
	
	@Override
	public boolean isEmpty() {
		// Empty means no app element was parsed.
		return mySofts.isEmpty();
	}
	
	public BllSoftware getZoomingList(Context context, CPage page, boolean forceFresh){
		// The home URL serves several sections chosen by type: 3 for this list, 4 for the hot list
		// and 1 for the home pictures.
		String param = "type=3";
		return getList(context, 
				UrlCfg.URL_HOME,
				param, page, forceFresh);
	}
	
	public BllSoftware getHotList(Context context, CPage page, boolean forceFresh){
		String param = "type=4";
		return getList(context, 
				UrlCfg.URL_HOME,
				param, page, forceFresh);
	}
	
	public BllSoftware getSoftOfCate(Context context, int pCateId, int cateId, int order, int freeType, CPage page, boolean forceFresh){
		// pCateId 1, cateId 2, order 0 and freeType 1 give
		// "bigclassid=1&classid=2&sort=0&freetype=1".
		String param = String.format("bigclassid=%d&classid=%d&sort=%d&freetype=%d", pCateId, cateId, order, freeType);
		return getList(context, 
				UrlCfg.URL_CATE_LIST,
				param, page, forceFresh);
	}
	
	public BllSoftware getRecommendList(Context context, int appId){
		String urlParam = String.format("appid=%d", appId);
		// No page, so the recommendations come as a single request.
		BllSoftware b = (BllSoftware) BllObject.Get(this, context, UrlCfg.URL_SOFT_COMMEND, urlParam, null);
		return b!=null?b:this;
	}
	
	public BllSoftware getSearchList(Context context, String key, CPage page){
		String urlParam = String.format("type=1&key=%s", UHttp.UrlEncode(key));
		BllSoftware b = (BllSoftware) BllObject.Get(this, context, UrlCfg.URL_SEARCH, urlParam, page);
		return b!=null?b:this;
	}
	
	public BllSoftware getMyload(Context context, CPage page){
		// Sends no parameters beyond what Get adds itself.
		BllSoftware b = (BllSoftware) BllObject.Get(this, context, UrlCfg.URL_DOWN_MY, "", page);
		return b!=null?b:this;
	}
	
	public BllSoftware getHomePic(Context context, int classId, boolean forceFresh){
		// Page built with 14 as its argument.
		CPage page = new CPage(13 + 1);
		String urlParam = String.format("type=1&classid=%d", classId);
		return getList(context, 
				UrlCfg.URL_HOME,
				urlParam, page, forceFresh);
	}
	
	public BllSoftware checkSoftList(Context context, String apps){
		// Sent by POST with a page of 100, so a long apps string goes in the request body rather
		// than the URL.
		String urlParam = String.format("apps=%s", UHttp.UrlEncode(apps));
		CPage page = new CPage(100);
		BllSoftware b = (BllSoftware) BllObject.Post(this, context, UrlCfg.URL_SOFT_UPDATE, urlParam, page);
		return b!=null?b:this;
	}
	
	public BllSoftware getThemeList(Context context, int themeId, CPage page){
		String urlParam = String.format("ztid=%d", themeId);
		BllSoftware b = (BllSoftware) BllObject.Get(this, context, UrlCfg.URL_THEME_LIST, urlParam, page);
		return b!=null?b:this;
	}
	
	BllSoftware getList(Context context, String url, String urlParam, CPage page, boolean forceFresh){
		// The cache file is the cache directory plus the hash code of URL and parameter, so each
		// section and page argument set maps to its own file; a negative hash adds a leading
		// minus.
		String path = BasePath.getCachePath("");
		path += (url + urlParam).hashCode();
		// forceFresh is negated for this argument, so true sends false.
		BllSoftware b = (BllSoftware) BllObject.Get(this, context, url, urlParam, page, path,!forceFresh, true);
		return b!=null?b:this;
	}
	
	@Override
	public void startTag(String tagName) throws Exception {
		if ("app".equals(tagName)) {
			soft = new Software();
		} else if (soft != null) {
			if("appid".equals(tagName)){
				soft.mId = getTextInt();
			}else if("cname".equals(tagName)){
				soft.mName = getText();
			}else if("ename".equals(tagName)){
				soft.mEName = getText();
			}else if("language".equals(tagName)){
				soft.mLauguage = getText();
			}else if("downcount".equals(tagName)){
				soft.mLoadCount = getTextInt();
			}else if("icons".equals(tagName)){
				soft.mIconUrl = getText();
			}else if("iconm".equals(tagName)){
				soft.mMediumIcon = getText();
			}else if("review".equals(tagName)){
				soft.mDesc = getText();
			}else if("downurl".equals(tagName)){
				soft.mLoadUrl = getText();
			}else if("star".equals(tagName)){
				soft.mScore = getTextInt();
			}else if("vsname".equals(tagName)){
				soft.mVersion = getText();
			}else if("filesize".equals(tagName)){
				soft.mSize = getText();
			}else if("upgradetime".equals(tagName) || "picurl".equals(tagName)){
				soft.mTime = getText();
			}else if("package".equals(tagName)){
				soft.mPackage = getText();
			}else if("vsname".equals(tagName)){
				soft.mVersion = getText();
			}else if("freetype".equals(tagName)){
				soft.mPayType = getTextInt();
			}else {
				super.startTag(tagName);
			}
		} else {
			super.startTag(tagName);
		}
	}
	
	@Override
	protected void endTag(String tagName) throws Exception {
		// A closing app tag with no open app goes to the superclass.
		if (soft != null && "app".equals(tagName)) {
			mySofts.add(soft);
			soft = null;
		} else {
			super.endTag(tagName);
		}
	}
	
}
