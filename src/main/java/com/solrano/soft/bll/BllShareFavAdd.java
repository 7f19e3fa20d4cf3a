/*
 * Reports a share or a favorite to the server. Both methods build the same parameter set,
 * differing only in the URL and in whether the title goes out as sharename or favname, and return
 * the object Get produced, or this one when Get gives null.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.net.UHttp;
import com.solrano.soft.config.UrlCfg;

/**
 * @function 收藏分享
 */
public class BllShareFavAdd extends BllXmlPull {
	
	private static final long serialVersionUID = -2140195598386981120L;

	@Override
	public boolean isEmpty() {
		// Always true, because this request parses no items.
		return true;
	}
	
	public BllShareFavAdd addShare(Context context, int type, int classId, int id, String title){
		// The title is URL-encoded; type 1, classId 2, id 3 and title "a b" give
		// "type=1&classid=2&contentid=3&sharename=a+b" if UrlEncode uses form encoding.
		String urlParam = String.format("type=%d&classid=%d&contentid=%d&sharename=%s", type, classId, id, UHttp.UrlEncode(title));
		BllShareFavAdd b = (BllShareFavAdd) BllObject.Get(this, context, UrlCfg.URL_SHARE_ADD, urlParam, null);
		return b!=null?b:this;
	}
	
	public BllShareFavAdd addFav(Context context, int type, int classId, int id, String title){
		String urlParam = String.format("type=%d&classid=%d&contentid=%d&favname=%s", type, classId, id, UHttp.UrlEncode(title));
		BllShareFavAdd b = (BllShareFavAdd) BllObject.Get(this, context, UrlCfg.URL_FAV_ADD, urlParam, null);
		return b!=null?b:this;
	}
	
}
