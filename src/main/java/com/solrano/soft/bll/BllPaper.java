/*
 * Fetches wallpaper lists from the server and turns the XML reply into WallPaper objects. Each
 * query method formats its parameters, passes this object to BllObject.Get, and returns the object
 * Get produced, or this one when Get gives null. While the reply is read, startTag opens a
 * WallPaper at each paper element and fills it from the child tags, and endTag appends it to
 * myPapers, so the list keeps the papers in document order.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.net.UHttp;
import com.solrano.soft.bean.WallPaper;
import com.solrano.soft.config.UrlCfg;

import java.util.ArrayList;

public class BllPaper extends BllXmlPull {
	private static final long serialVersionUID = -3122451047612042181L;
	/**
	 * Paper being filled between its opening and closing paper tags; transient, so a half-built
	 * item is not serialized along with the list.
	 */
	protected transient WallPaper paper;
	public ArrayList<WallPaper> myPapers = new ArrayList<WallPaper>(20);
	
	@Override
	public boolean isEmpty() {
		// Emptiness depends only on parsed papers, so a reply without any paper element counts as
		// empty.
		return myPapers.isEmpty();
	}
	
	public BllPaper getPaperList(Context context, int sort){
		// No page is passed to Get here, unlike the category and search queries; sort 2 yields
		// "sort=2".
		String urlParam = String.format("sort=%d", sort);
		BllPaper b = (BllPaper) BllObject.Get(this, context, UrlCfg.URL_PAPER_LIST, urlParam, null);
		return b!=null?b:this;
	}
	
	public BllPaper getCatePaper(Context context, int classId, int sort, CPage page){
		// classId 5 and sort 1 give "classid=5&sort=1".
		String urlParam = String.format("classid=%d&sort=%d", classId, sort);
		BllPaper b = (BllPaper) BllObject.Get(this, context, UrlCfg.URL_PAPER_LIST, urlParam, page);
		return b!=null?b:this;
	}
	
	public BllPaper getSearchPaper(Context context, String key, CPage page){
		// The key is URL-encoded first, so spaces or an ampersand in the search text cannot break
		// the query string.
		String urlParam = String.format("type=3&key=%s", UHttp.UrlEncode(key));
		BllPaper b = (BllPaper) BllObject.Get(this, context, UrlCfg.URL_SEARCH, urlParam, page);
		return b!=null?b:this;
	}
	
	@Override
	public void startTag(String tagName) throws Exception {
		if ("paper".equals(tagName)) {
			paper = new WallPaper();
		} else if (paper != null) {
			if("pid".equals(tagName)){
				paper.myId = getTextInt();
			}else if("pname".equals(tagName)){
				paper.myName = getText();
			}else if("classid".equals(tagName)){
				paper.myPid = getTextInt();
			}else if("filesize".equals(tagName)){
				paper.mySize = getText();
			}else if("downcount".equals(tagName)){
				paper.myCount = getTextInt();
			}else if("imgs".equals(tagName)){
				paper.myMinImg = getText();
			}else if("imgm".equals(tagName)){
				paper.myMideumImg = getText();
			}else if("imgl".equals(tagName)){
				paper.myLargeImg = getText();
			}else if("imgact".equals(tagName)){
				paper.myActImg = getText();
			}else if("downurl".equals(tagName)){
				paper.myLoadUrl = getText();
			}else {
				super.startTag(tagName);
			}
		} else {
			super.startTag(tagName);
		}
	}
	
	@Override
	protected void endTag(String tagName) throws Exception {
		// A closing paper tag with no open item falls through to the superclass instead of adding
		// anything.
		if (paper != null && "paper".equals(tagName)) {
			myPapers.add(paper);
			paper = null;
		} else {
			super.endTag(tagName);
		}
	}
}
