/*
 * Builds the final query string for a request, with paging fields appended, and sends it through
 * UHttp as GET or POST. Every overload funnels into the six-argument getHttp, which always adds p,
 * total and pagesize.
 */
package com.solrano.base.bll;

import android.content.Context;

import com.solrano.base.net.UHttp;

public class BllHttp {

	public static UHttp getHttp(Context context, String url, String params) {
		return getHttp(context, null, url, params);
	}
	
	public static UHttp getHttp(Context context, String url, String params, boolean IsLogin) {
		return getHttp(context, null, url, params,IsLogin,false);
	}
	
	public static UHttp getHttp(Context context, CPage page, String url, String params) {
		return getHttp(context, page, url, params,false,false);
	}
    
	public static UHttp getHttpPost(Context context, String url, String params) {
		return getHttp(context, null, url, params,false,true);
	}
	
	public static UHttp GetHttpPost(Context context, String url, String params, boolean IsLogin) {
		return getHttp(context, null, url, params,IsLogin,true);
	}
			
	public static UHttp getHttpPost(Context context, CPage page, String url, String params) {
		return getHttp(context, page, url, params,false,true);
	}		
	
	public static UHttp getHttp(Context context, CPage page, String url, String params, boolean IsNeedLogin,boolean IsPost) {

		// Substituting a blank page guarantees the paging fields are always appended.
		if (page == null) {
			page = new CPage();
		}

		 // Adds a separator only when params has more than one character. For example, "id=5" with
		 // a fresh page becomes "id=5&p=0&total=0&pagesize=20", while "" becomes
		 // "p=0&total=0&pagesize=20".
		 if(params.length() > 1) params += "&";
		 if(page != null) params+= ("p=" + page.getP() +
		 "&total=" + page.getTotal() +
		 "&pagesize=" + page.getPagesize());
		 
		 // The assembled string passes through UHttp.getParams before it is sent.
		 params = UHttp.getParams(params);
		 UHttp http ; 
		 
		 if(IsPost){
			 http =UHttp.post(context, url, params);
		 }else{
			 http =UHttp.get(context, url, params);
		 }
		 return http;
	}
}
