/*
 * Fetches ring lists and parses each Ring element into a Ring object in myRings. The short
 * getRingList uses category 0, and the long form maps the sort index to the server's order code
 * before calling BllObject.Get. During parsing, startTag fills the open ring from its child tags,
 * deriving the file extension from filepath, and endTag stores each ring once its element closes.
 */
package com.solrano.soft.bll;

import android.content.Context;
import android.text.TextUtils;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.download.FileSeed;
import com.solrano.soft.bean.Ring;
import com.solrano.soft.config.UrlCfg;

import java.util.ArrayList;

public class BllRing extends BllXmlPull {

	private static final long serialVersionUID = 7336746082322860624L;
	public ArrayList<Ring> myRings = new ArrayList<Ring>();
	/**
	 * Ring being filled between its tags; transient, so it is not serialized.
	 */
	protected transient Ring ring;

	@Override
	public boolean isEmpty() {
		return myRings.isEmpty();
	}
	
	public BllRing getRingList(Context context, int sort, CPage page){
		// Category 0 is passed when no category is given.
		return getRingList(context, 0, sort, page);
	}
	
	public BllRing getRingList(Context context, int cateId, int sort, CPage page){
		// sort indexes this array, so 0 sends order 3 and 1 sends order 2; any other value throws
		// ArrayIndexOutOfBoundsException.
		int orders[] = {3, 2};
		// cateId 7 and sort 1 give "bigtype=1&classid=7&order=2".
		String urlParam = String.format("bigtype=1&classid=%d&order=%d", cateId, orders[sort]);
		BllRing b = (BllRing) BllObject.Get(this, context, UrlCfg.URL_RING_LIST, urlParam, page);
		return b!=null?b:this;
	}

	@Override
	public void startTag(String tagName) throws Exception {
		// The element name is matched case-sensitively, so a lowercase ring tag is not recognized.
		if ("Ring".equals(tagName)) {
			ring = new Ring();
		} else if (ring != null) {
			if ("mid".equals(tagName)) {
				ring.myId = getTextInt();
			} else if ("mname".equals(tagName)) {
				ring.myName = getText();
			} else if ("filesize".equals(tagName)) {
				ring.mySize = getText();
			} else if ("downcount".equals(tagName)) {
				ring.myCount = getTextInt();
			} else if ("classid".equals(tagName)) {
				ring.myCateId = getTextInt();
			} else if ("classname".equals(tagName)) {
				ring.myCateName = getText();
			} else if ("filepath".equals(tagName)) {
				// If getSuffix returns ".mp3", every dot is removed and myExt becomes "mp3"; a
				// null or empty suffix leaves myExt as an empty string, never null.
				String ext = FileSeed.getSuffix(getText());
				if (!TextUtils.isEmpty(ext)) {
					ring.myExt = ext.replace(".", "");
				}else {
					ring.myExt = "";
				}
			} else if ("downurl".equals(tagName)) {
				ring.myUrl = getText();
			} else {
				super.startTag(tagName);
			}
		} else {
			super.startTag(tagName);
		}
	}

	@Override
	protected void endTag(String tagName) throws Exception {
		// Closing an open Ring element stores it and clears the field for the next ring.
		if (ring != null && "Ring".equals(tagName)) {
			myRings.add(ring);
			ring = null;
		} else {
			super.endTag(tagName);
		}
	}
}
