/*
 * Posts a reply through BllObject.Get; nothing from the response is parsed into this object.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.net.UHttp;
import com.solrano.soft.config.UrlCfg;

public class BllAddRly extends BllXmlPull {

	private static final long serialVersionUID = -5327427296124649693L;
	
	/**
	 * Returns true unconditionally; this class stores no parsed data.
	 */
	@Override
	public boolean isEmpty() {
		return true;
	}
	
	/**
	 * Builds the query with only the content URL-encoded, e.g. score 5 gives "...&score=5&...";
	 * returns this when Get returns null.
	 */
	public BllAddRly addRly(Context context, int rid, int topicId, int score, int infoId, int topicType, String strContent)
	{
		String params = String.format("rid=%d&topicid=%d&score=%d&infoid=%d&topictype=%d&content=%s", rid, topicId, score, infoId, topicType, UHttp.UrlEncode(strContent));
		BllAddRly bll = (BllAddRly) BllObject.Get(this, context, UrlCfg.URL_RLY_ADD, params, null);
		return bll != null ? bll : this;
	}

}
