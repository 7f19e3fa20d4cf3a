/*
 * Fetches the home recommendation list with type=2 and parses each app element into a Software
 * item. The section tags softs and games record where each section starts in myItems, so myItems
 * and myNodes together describe one list split into sections. Results are cached under a tag built
 * from the URL hash alone.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.config.BasePath;
import com.solrano.soft.bean.Software;
import com.solrano.soft.config.UrlCfg;

import java.util.ArrayList;

public class BllHomeRecommend extends BllXmlPull {
	private static final long serialVersionUID = -3818965182225622639L;

	public ArrayList<Software> myItems = new ArrayList<Software>();
	/**
	 * Start indices into myItems: for example, softs with 3 apps followed by games gives [0, 3].
	 */
	public ArrayList<Integer> myNodes = new ArrayList<Integer>();

	transient Software software;

	@Override
	public boolean isEmpty() {
		return myItems.isEmpty();
	}

	/**
	 * 首页大家都在玩
	 * 
	 * @param context
	 * @param forceFresh
	 *            立即获取，false表示如果有缓存，使用缓存
	 * @return
	 */
	public BllHomeRecommend getHomeRecommend(Context context, boolean forceFresh)
	{
		String params = "type=2";
		String url = UrlCfg.URL_HOME;
		// The key uses only the URL hash because params is constant here.
		String cachetag = BasePath.getCachePath("") + url.hashCode();
		BllHomeRecommend bll = (BllHomeRecommend) BllObject.Get(this, context, url, params, null, cachetag, !forceFresh, true);
		return bll != null ? bll : this;
	}

	/**
	 * Inside an app element only appid, cname, package, vsname, icons and downurl are kept; every
	 * other tag goes to the base parser.
	 */
	@Override
	public void startTag(String name) throws Exception {
		if ("softs".equals(name)) {
			myNodes.add(myItems.size());
		} else if ("games".equals(name)) {
			myNodes.add(myItems.size());
		} else if ("app".equals(name)) {
			software = new Software();
		} else if (software != null) {
			if ("appid".equals(name)) {
				software.mId = getTextInt();
			} else if ("cname".equals(name)) {
				software.mName = getText();
			} else if ("package".equals(name)) {
				software.mPackage = getText();
			} else if ("vsname".equals(name)) {
				software.mVersion = getText();
			} else if ("icons".equals(name)) {
				software.mIconUrl = getText();
			} else if ("downurl".equals(name)) {
				software.mLoadUrl = getText();
			} else {
				super.startTag(name);
			}
		} else {
			super.startTag(name);
		}
	}

	/**
	 * Adds the finished app and clears software, so tags outside an app fall through to the base
	 * class.
	 */
	@Override
	protected void endTag(String name) throws Exception {
		if (software != null && "app".equals(name)) {
			myItems.add(software);
			software = null;
		} else {
			super.endTag(name);
		}
	}
}
