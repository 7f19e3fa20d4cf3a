/*
 * Reads update information into one Software object: the download URL, version and remark tags
 * anywhere in the reply are copied into mSoftInfo. GetType is the entry point; it builds a new
 * instance, fetches the given URL with BllObject.Get and returns the parsed object, or null when
 * Get returns null.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.soft.bean.Software;

import java.io.InputStream;
import java.io.Serializable;

public class BllRenew extends BllXmlPull implements Serializable {

	private static final long serialVersionUID = 778290217463890228L;


	/**
	 * Tag names matched against the reply; the match is case-sensitive.
	 */
	private static final  String 
					DOWNURL = "downurl",
					SOFTVS = "softvs",
					REMARK = "remark";
					
	
	/**
	 * Created with the object, so the parser can write into it without a null check.
	 */
	public Software mSoftInfo=new Software();
	
	
	public BllRenew(){
		
	}
	
	/**
	 * Hands the stream to the BllXmlPull constructor, which receives it for parsing.
	 */
	public BllRenew(InputStream inputStream) throws Exception {
		super(inputStream);
	}
	
	/**
	 * Returns null rather than an empty instance on failure, so callers must check the result.
	 */
	public static BllRenew GetType(Context context, String url, String param) {
		BllXmlPull temp = BllObject.Get(new BllRenew(), context, url, param, null);
		if (temp != null) {
			BllRenew o = (BllRenew) temp;
			if (o != null && o.mSoftInfo != null) {
				return o;
			}
		}
		return null;
	}

	@Override
	public void startTag(String tagName) throws Exception {
		// No enclosing element is required, so a second downurl, softvs or remark tag overwrites
		// the earlier value.
		if(tagName.equals(DOWNURL)){
			mSoftInfo.mLoadUrl = getText();
		}else if(tagName.equals(SOFTVS)){
			mSoftInfo.mVersion = getText();
		}else if(tagName.equals(REMARK)){
			mSoftInfo.mDesc = getText();
		}else{
			super.startTag(tagName);
		}
	}
	@Override
	public boolean isEmpty() {
		return false;
	}
}
