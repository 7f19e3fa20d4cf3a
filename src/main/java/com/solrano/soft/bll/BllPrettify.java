/*
 * Loads the list of DIY themes and parses each diy element into a Prettify stored in myPrettifys.
 * The two query methods differ only in the parameter they send to the same list URL. When Get
 * returns null they return this object.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.soft.bean.Prettify;
import com.solrano.soft.config.UrlCfg;

import java.util.ArrayList;

// 主题
public class BllPrettify extends BllXmlPull {

	private static final long serialVersionUID = 5613060533411442382L;
	
	/**
	 * Item under construction, created at an opening diy tag and cleared at its closing tag;
	 * transient, so it is not serialized.
	 */
	transient Prettify prettify;
	public ArrayList<Prettify> myPrettifys = new ArrayList<Prettify>(20);

	@Override
	public boolean isEmpty() {
		// Returns false whatever myPrettifys holds, so callers see content even after a reply with
		// no diy elements.
		return false;
	}
	
	public BllPrettify getList(Context context, int order, CPage page){
		// The order argument goes out as the sort parameter; order 1 gives "sort=1".
		String urlParam = String.format("sort=%d", order);
		BllPrettify b = (BllPrettify) BllObject.Get(this, context, UrlCfg.URL_PRETTIFY_LIST, urlParam, page);
		return b!=null?b:this;
	}
	
	public BllPrettify getRecommendList(Context context, int ztid, CPage page){
		// Sends ztid in place of sort, so this request carries no sort parameter.
		String urlParam = String.format("ztid=%d", ztid);
		BllPrettify b = (BllPrettify) BllObject.Get(this, context, UrlCfg.URL_PRETTIFY_LIST, urlParam, page);
		return b!=null?b:this;
	}

	@Override
	public void startTag(String tagName) throws Exception {
		if ("diy".equals(tagName)) {
			prettify = new Prettify();
		} else if (prettify != null) {
			if("ztid".equals(tagName)){
				prettify.myId = getTextInt();
			}else if("ztname".equals(tagName)){
				prettify.myName = getText();
			}else if("imgurl".equals(tagName)){
				prettify.myIconUrl = getText();
			}else if("downcount".equals(tagName)){
				prettify.myCount = getTextInt();
			}else {
				super.startTag(tagName);
			}
		} else {
			super.startTag(tagName);
		}
	}
	
	@Override
	protected void endTag(String tagName) throws Exception {
		// Only the closing diy tag of an open item adds it to the list.
		if (prettify != null && "diy".equals(tagName)) {
			myPrettifys.add(prettify);
			prettify = null;
		} else {
			super.endTag(tagName);
		}
	}
	
}
