/*
 * Base for XML reply objects. It holds the result status, paging state and a cache flag.
 * Subclasses parse their own tags in startTag and pass unknown tags here, where resultinfo and
 * page attributes are read by position into mResult and mPage. BllObject drives the sequence: it
 * attaches the stream, calls setResult, calls read, and then checks isEmpty for caching.
 */
package com.solrano.base.bll;

import com.solrano.base.net.UHttp;

import java.io.InputStream;
import java.io.Serializable;

public abstract class BllXmlPull extends UXmlPull implements Serializable  {

	private static final long serialVersionUID = 2027716254771379870L;

	public CResult mResult = new CResult();
	public CPage mPage = new CPage();
	public boolean mReadFile = false;
	
	public BllXmlPull(){}
		
	public BllXmlPull(InputStream in) throws Exception{
		super(in);	
	}

	/**
	 * Copies only the transport status. The result code comes from the resultinfo tag.
	 */
	public void setResult(UHttp http) {
		mResult.mIsError = http.mErrorFlag;
		mResult.mErrorMsg = http.mErrorMsg;
		mResult.mHaveNet = http.mHaveNet;
		mResult.mNetType = http.mNetType;
		mResult.mAPNType = http.mAPNType;
		mResult.mIP = http.mIP;
	}
	
	/**
	 * Only the exception text is kept. The remark is not stored.
	 */
	public void setError(Exception e, String remark) {
		mResult.mIsError = true;
		mResult.mErrorMsg = e.toString();
	}

	@Override
	public void startTag(String tag) throws Exception {
		if ("resultinfo".equals(tag)) {
			// Attribute order is fixed: code, message, gotoLogin, showMsgCode. When any are
			// present, four are read.
			if (getAttributeCount() > 0) {
				int i = 0;
				mResult.mResultCode = getAttributeValueInt(i++);
				mResult.mResultmsg = getAttributeValue(i++);
				mResult.mGotoLogin = getAttributeValueInt(i++);
				mResult.mShowMsgCode=getAttributeValueInt(i++);
			}
		} else if ("page".equals(tag)) {
			if (getAttributeCount() > 0) {
				int i = 0;
				mPage.setP(getAttributeValueInt(i++));
				mPage.setPagesize(getAttributeValueInt(i++));
				mPage.setTotal(getAttributeValueInt(i++));
				// A fourth attribute equal to 1 means another page exists. Setting the index to 1
				// marks server page info as received, which enables BllObject's last-page check.
				if(getAttributeValueInt(i++) == 1){
					mPage.setIsnextpage(true);
				}else{
					mPage.setIsnextpage(false);
				}
				mPage.setIndex(1);
			}
		} 
	}

	/**
	 * Decides whether BllObject uses or writes the file cache.
	 */
	@Override
	public abstract boolean isEmpty();
	
}
