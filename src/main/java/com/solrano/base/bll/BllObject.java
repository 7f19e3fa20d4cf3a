/*
 * Runs one request cycle for a BllXmlPull. For a first page it can return a cached copy from
 * absPath. Otherwise it advances the page number, sends GET or POST, parses the reply into the
 * passed object, refreshes the cache for the first page, and finally checks the result. A null
 * return means no further page, a failed request or an unsuccessful result. The passed object
 * still holds whatever was parsed.
 */
package com.solrano.base.bll;

import android.content.Context;
import android.text.TextUtils;

import com.solrano.base.net.UHttp;
import com.solrano.base.utils.ULog;
import com.solrano.base.utils.UMessage;
import com.solrano.base.utils.UObjectIO;

import java.io.EOFException;
import java.io.File;

public class BllObject {

	public static BllXmlPull Get(BllXmlPull bllobj, Context context, String url,
			String params, CPage page, String absPath, boolean isReadFile,
			boolean isWriteFile) {
		return request(bllobj, context, url, params, page, absPath,
				isReadFile, isWriteFile, false);
	}

	/**
	 * Always sends as POST.
	 */
	public static BllXmlPull Post(BllXmlPull bllobj, Context context, String url,
			String params, CPage page, String absPath, boolean isReadFile,
			boolean isWriteFile, boolean IsPost) {
		return request(bllobj, context, url, params, page, absPath,
				isReadFile, isWriteFile, true);
	}

	public static BllXmlPull Get(BllXmlPull bllobj, Context context, String url, String params,
			CPage page) {
		return request(bllobj, context, url, params, page, null, false, false,
				false);
	}

	public static BllXmlPull Post(BllXmlPull bllobj, Context context, String url, String params,
			CPage page) {
		return request(bllobj, context, url, params, page, null, false, false,
				true);
	}

	public static BllXmlPull request(BllXmlPull bllobj, Context context, String url,
			String params, CPage page, String absPath, boolean isReadFile,
			boolean isWriteFile, boolean IsPost) {
		// The cache is consulted only for a first fetch (page null or p ≤ 0) with a path given. A
		// non-empty cached object is returned with mReadFile set, and no network call is made.
		if (isReadFile && (page == null || page.getP() <= 0)
				&& !TextUtils.isEmpty(absPath)) {
			File file = new File(absPath);
			if (file.exists()) {
				BllXmlPull obj = (BllXmlPull) UObjectIO.readObject(absPath);
				if (obj != null && !obj.isEmpty()) {
					ULog.d("bllobject read from file");
					obj.mReadFile = true;
					return obj;
				}
			}
		}

		if (bllobj == null) {
			return null;
		} else {
			bllobj.mReadFile = false;
		}

		// A page that the server has filled in (index set to 1) and that reports no next page
		// stops here with a toast. A fresh page with index 0 always proceeds.
		if (page == null) {
			page = new CPage();
		} else if (!page.hasNextPage() && page.getIndex() != 0) {
			UMessage.showTask(context, "当前已是最后一页");
			return null;
		}
		// p is advanced before sending, so a new page (p=0) requests p=1.
		page.setP(page.getP() + 1);

		UHttp http;
		if(IsPost){
			 http = BllHttp.getHttpPost(context, page, url, params);
		}else{
			 http = BllHttp.getHttp(context, page, url, params);
		}
		try {
			// The stream must be attached before read(). setResult copies the network status
			// first.
			bllobj.mInStream = http.mInStream;
			bllobj.setResult(http);
			bllobj.read();
		} catch (EOFException e) {

		} catch (Exception e) {
			bllobj.setError(e, url);
			ULog.d("http error,msg " + e.toString());
		}

		// The cache is written only for non-empty first-page replies with a path. That happens
		// when either flag is set or a cache file already exists, so an existing file is refreshed
		// even with both flags off.
		if (!bllobj.isEmpty() && bllobj.mPage.getP() <= 1
				&& ((isReadFile || isWriteFile)
						&& !TextUtils.isEmpty(absPath) || !TextUtils
						.isEmpty(absPath) && new File(absPath).exists())) {
			int total = bllobj.mPage.getTotal();
			UObjectIO.saveObject(bllobj, absPath);
			bllobj.mPage.setTotal(total);
		}

		// CResult.isSuccess decides between returning the object and returning null.
		if (!CResult.isSuccess(context, bllobj.mResult)) {
			return null;
		}

		return bllobj;
	}
	
	/**
	 * Multipart upload with no paging and no caching. Any exception, including end of stream,
	 * marks the result as an error.
	 */
	public static BllXmlPull PostFiles(BllXmlPull bllobj, Context context, String url, String params,
			String[] filePathArray,UHttp.OnPostedListener listener) {
		if (bllobj == null) {
			return null;
		}

		UHttp http = UHttp.postFiles(context, url, params,filePathArray,listener);
		try {
			bllobj.mInStream = http.mInStream;
			bllobj.setResult(http);
			bllobj.read();
		}catch (Exception e) {
			bllobj.setError(e, url);
		}

		if (!CResult.isSuccess(context, bllobj.mResult)) {
			return null;
		}

		return bllobj;
	}

}
