/*
 * Fetches a prettify detail by ztid from UrlCfg.URL_PRETTIFY_DETAIL and fills a PFDetail from the
 * XML reply. Top-level tags set pfDetail fields directly. pic elements build PicDownItem entries
 * and file elements build Software download resources, and endTag appends each one when its
 * element closes. The transient picItem and sw fields hold the open nested element between the two
 * callbacks.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.soft.bean.PFDetail;
import com.solrano.soft.bean.PicDownItem;
import com.solrano.soft.bean.Software;
import com.solrano.soft.config.UrlCfg;

public class BllPDetail extends BllXmlPull {

	private static final long serialVersionUID = 2525000980125599040L;
	
	public PFDetail pfDetail = new PFDetail();

	transient Software sw;
	
	transient PicDownItem picItem;

	@Override
	public boolean isEmpty() {
		// The detail stays empty until a nonzero ztid is parsed; a reply with ztid 0 also counts
		// as empty.
		return pfDetail.myId == 0;
	}
	
	public BllPDetail getPFDetail(Context context, int ztid)
	{
		String params = String.format("ztid=%d", ztid);
		BllPDetail bll = (BllPDetail) BllObject.Get(this, context, UrlCfg.URL_PRETTIFY_DETAIL, params, null);
		return bll != null ? bll : this;
	}

	/**
	 * Order matters: the flat field checks come first, so tags such as star or classid inside a
	 * pic or file element still write pfDetail.
	 */
	@Override
	public void startTag(String name) throws Exception {
		if ("ztid".equals(name)) {
			pfDetail.myId = getTextInt();
		} else if ("ztname".equals(name)) {
			pfDetail.myName = getText();
		} else if ("imgurl".equals(name)) {
			pfDetail.myIcon = getText();
		} else if ("classid".equals(name)) {
			pfDetail.myClassId = getTextInt();
		} else if ("star".equals(name)) {
			pfDetail.myScore = getTextInt();
		} else if ("downcount".equals(name)) {
			pfDetail.myCount = getTextInt();
		} else if ("info".equals(name)) {
			pfDetail.myDesc = getText();
		} else if ("content".equals(name)) {
			pfDetail.myContent = getText();
		} else if ("downurl".equals(name) && sw == null) {
			pfDetail.myLoadUrl = getText();
		} else if ("writetime".equals(name)) {
			pfDetail.myTime = getText();
		} else if ("topicid".equals(name)) {
			pfDetail.myTopid = getTextInt();
		} else if ("favcount".equals(name)) {
			pfDetail.myFavCount = getTextInt();
		} else if ("sharecount".equals(name)) {
			pfDetail.myShareCount = getTextInt();
		} else if ("pic".equals(name)) {
			picItem = new PicDownItem();
		}  else if (picItem != null) {
			if ("prevurl".equals(name)) {
				picItem.preUrl = getText();
			} else if ("acturl".equals(name)) {
				picItem.actUrl = getText();
			} else if ("ishor".equals(name)) {
				picItem.landSpace = getTextInt() == 1;
			} else {
				super.startTag(name);
			}
		} else if ("file".equals(name)) {
			sw = new Software();
		} else if (sw != null) {
			if ("fileid".equals(name)) {
				sw.mId = getTextInt();
			} else if ("filename".equals(name)) {
				sw.mName = getText();
			} else if ("icon".equals(name)) {
				sw.mIconUrl = getText();
			} else if ("package".equals(name)) {
				sw.mPackage = getText();
			} else if ("vsname".equals(name)) {
				sw.mVersion = getText();
			} else if ("filesize".equals(name)) {
				sw.mSize = getText();
			} else if ("downurl".equals(name)) {
				sw.mLoadUrl = getText();
			} else {
				super.startTag(name);
			}
		} else {
			super.startTag(name);
		}
	}

	/**
	 * Closing pic or file appends the finished object to its list and clears the field, so later
	 * tags go back to the top-level branches.
	 */
	@Override
	protected void endTag(String name) throws Exception {
		if (picItem != null && "pic".equals(name)) {
			pfDetail.myPics.add(picItem);
			picItem = null;
		}  else if (sw != null && "file".equals(name)) {
			pfDetail.myDownRes.add(sw);
			sw = null;
		} else {
			super.endTag(name);
		}
	}

}
