/*
 * Posts a new user signature and, on success, updates and saves the stored user.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.account.bll.BllData;
import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.net.UHttp;
import com.solrano.soft.config.UrlCfg;

public class BllSign extends BllXmlPull {
	
	private static final long serialVersionUID = -2281264838430669998L;

	@Override
	public boolean isEmpty() {
		return true;
	}
	
	public BllSign modifySign(Context context, String sign){
		// A null signature is sent and stored as an empty string.
		if(sign == null)sign="";
		String urlParam = String.format("option=2&remark=%s", UHttp.UrlEncode(sign));
		BllSign b = (BllSign) BllObject.Post(this, context, UrlCfg.URL_USER_SIGN, urlParam, null);
		if(b!=null){
			
			// The local user copy changes only after the server reports success, so a failed post
			// leaves the saved signature unchanged.
			if(b.mResult.isSucceed()){
				BllData.GetUser().setSign(sign);
				BllData.saveUser();
			}
			return b;
		}else{
			// Get returned null, so no result is available and this object is returned.
			return this;
		}
	}
	
}
