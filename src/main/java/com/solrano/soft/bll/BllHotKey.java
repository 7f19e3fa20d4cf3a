/*
 * Loads popular search keywords from UrlCfg.URL_HOT_KEY into HotKey objects. The cache path is an
 * internal file, and readCache reads it back without a network call. Each keys element builds one
 * HotKey from its searchkey and nums children.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.config.BasePath;
import com.solrano.base.utils.UObjectIO;
import com.solrano.soft.bean.HotKey;
import com.solrano.soft.config.UrlCfg;

import java.util.ArrayList;

public class BllHotKey extends BllXmlPull {

	private static final long serialVersionUID = 7304494136981429343L;
	
	public ArrayList<HotKey> myKeys = new ArrayList<HotKey>(20);

	transient HotKey key;

	@Override
	public boolean isEmpty() {
		return myKeys.isEmpty() == true;
	}
	
	public static String getCachePath()
	{
		return BasePath.getInternalPath() + "hotkey";
	}
	
	/**
	 * Casts whatever UObjectIO reads from the same path that getHotKey passes as its cache tag.
	 */
	public static BllHotKey readCache()
	{
		return (BllHotKey) UObjectIO.readObject(getCachePath());
	}
	
	/**
	 * Sends shownums=30 and passes false where the other loaders pass !forceFresh, which matches a
	 * forced refresh.
	 */
	public BllHotKey getHotKey(Context context)
	{
		String cachetag = getCachePath();
		String params = "shownums=30";
		BllHotKey bll = (BllHotKey) BllObject.Get(this, context, UrlCfg.URL_HOT_KEY, params, null, cachetag, false, true);
		return bll != null ? bll : this;
	}


	@Override
	public void startTag(String name) throws Exception {
		if ("keys".equals(name)) {
			key = new HotKey();
		} else if (key != null) {
			if ("searchkey".equals(name)) {
				key.myKey = getText();
			} else if ("nums".equals(name)) {
				key.myFrequency = getTextInt();
			} else {
				super.startTag(name);
			}
		} else {
			super.startTag(name);
		}
	}
	
	/**
	 * A closing keys tag adds the key; a keys element with no searchkey gives a HotKey whose key
	 * is the empty string set by the default constructor.
	 */
	@Override
	protected void endTag(String name) throws Exception {
		if (key != null && "keys".equals(name)) {
			myKeys.add(key);
			key = null;
		} else {
			super.endTag(name);
		}
	}

}
