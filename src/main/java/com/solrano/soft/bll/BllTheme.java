/*
 * Loads topic lists and parses each ZtApp element into a Theme in myThemes. getTheme formats the
 * order, calls BllObject.Get with the page and returns its result directly. startTag fills the
 * open theme from its child tags, and endTag stores it when the element closes.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.soft.bean.Theme;
import com.solrano.soft.config.UrlCfg;

import java.util.ArrayList;

// 主题
public class BllTheme extends BllXmlPull {

	private static final long serialVersionUID = -7420485344630226086L;
	
	/**
	 * Theme being filled; transient, so it is not serialized.
	 */
	transient Theme theme;
	public ArrayList<Theme> myThemes = new ArrayList<Theme>(20);

	@Override
	public boolean isEmpty() {
		// Empty means no ZtApp element was parsed.
		return myThemes.isEmpty();
	}
	
	public BllTheme getTheme(Context context, int order, CPage page){
		// order 2 gives "order=2".
		String urlParam = String.format("order=%d", order);
		// Unlike the other list classes here, Get's result is returned as is, with no fallback to
		// this object, so callers receive null whenever Get returns null.
		return (BllTheme) BllObject.Get(this, context, UrlCfg.URL_THEME, urlParam, page);
	}

	@Override
	public void startTag(String tagName) throws Exception {
		// The element name is matched case-sensitively.
		if ("ZtApp".equals(tagName)) {
			theme = new Theme();
		} else if (theme != null) {
			if ("ztid".equals(tagName)) {
				theme.myId = getTextInt();
			} else if ("ztname".equals(tagName)) {
				theme.myName = getText();
			} else if ("appcount".equals(tagName)) {
				theme.myCount = getTextInt();
			} else if ("readcount".equals(tagName)) {
				theme.myRead = getTextInt();
			} else if ("remark".equals(tagName)) {
				theme.myDesc = getText();
			} else if ("writetime".equals(tagName)) {
				theme.myTime = getText();
			} else if ("imgurls".equals(tagName)) {
				theme.myIcon = getText();
			} else {
				super.startTag(tagName);
			}
		} else {
			super.startTag(tagName);
		}
	}
	
	@Override
	protected void endTag(String tagName) throws Exception {
		// Only closing an open ZtApp element stores the theme and resets the field.
		if (theme != null && "ZtApp".equals(tagName)) {
			myThemes.add(theme);
			theme = null;
		} else {
			super.endTag(tagName);
		}
	}
	

}
