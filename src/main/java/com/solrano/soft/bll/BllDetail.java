/*
 * Fetches one app's detail by id and fills a SoftDetail from the XML reply. startTag routes each
 * tag by the current state: top-level fields go straight to softDetail, a pic element opens a
 * PicDownItem, and a his element opens a BaseSoft history entry. endTag appends each open object
 * to softDetail's lists when its element closes. The transient picItem and item fields carry this
 * nesting state between the two callbacks.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.soft.bean.BaseSoft;
import com.solrano.soft.bean.PicDownItem;
import com.solrano.soft.bean.SoftDetail;
import com.solrano.soft.config.UrlCfg;

public class BllDetail extends BllXmlPull {

	private static final long serialVersionUID = -865723938930205251L;

	public SoftDetail softDetail = new SoftDetail();

	/**
	 * Each of these is non-null only between its element's open tag and close tag; neither is
	 * serialized.
	 */
	transient PicDownItem picItem;
	transient BaseSoft item;

	/**
	 * The detail counts as empty until a downurl tag has been parsed.
	 */
	@Override
	public boolean isEmpty() {
		return softDetail.mLoadUrl == null;
	}

	public BllDetail getDetailFromId(Context context, int appid)
	{
		// vsname is sent with an empty value, giving e.g. "appid=42&vsname="; no cache tag is
		// passed to Get.
		String params = String.format("appid=%d&vsname=%s", appid, "");
		BllDetail bll = (BllDetail) BllObject.Get(this, context, UrlCfg.URL_SOFT_DETAIL, params, null);
		return bll != null ? bll : this;
	}

	/**
	 * Tags guarded by item == null belong to the app itself, and inside a his element the same
	 * names go to the history entry. Unguarded tags such as package, star and filesize are tested
	 * before the picItem and item branches, so they write softDetail even inside pic or his.
	 */
	@Override
	public void startTag(String name) throws Exception {
		if (item == null && "appid".equals(name)) {
			softDetail.mId = getTextInt();
		} else if (item == null && "cname".equals(name)) {
			softDetail.mName = getText();
		} else if (item == null && "ename".equals(name)) {
			softDetail.mEName = getText();
		} else if (item == null && "vsname".equals(name)) {
			softDetail.mVersion = getText();
		} else if ("package".equals(name)) {
			softDetail.mPackage = getText();
		} else if (item == null && "vsname".equals(name)) {
			softDetail.mVersion = getText();
		} else if ("star".equals(name)) {
			softDetail.mScore = getTextInt();
		} else if ("filesize".equals(name)) {
			softDetail.mSize = getText();
		} else if ("downcount".equals(name)) {
			softDetail.mLoadCount = getTextInt();
		} else if ("upgradetime".equals(name)) {
			softDetail.mTime = getText();
		} else if ("icons".equals(name)) {
			softDetail.mIconUrl = getText();
		} else if ("downurl".equals(name)) {
			softDetail.mLoadUrl = getText();
		} else if ("bigclassid".equals(name)) {
			softDetail.mPid = getTextInt();
		} else if ("bigclassname".equals(name)) {
			softDetail.mPName = getText();
		} else if ("classid".equals(name)) {
			softDetail.mCateId = getTextInt();
		} else if ("classname".equals(name)) {
			softDetail.mCateName = getText();
		} else if ("review".equals(name)) {
			softDetail.mDesc = getText();
		} else if ("softinfo".equals(name)) {
			softDetail.mInfo = getText();
		} else if ("updateinfo".equals(name)) {
			softDetail.mUpInfo = getText();
		} else if ("topicid".equals(name)) {
			softDetail.mTopicId = getTextInt();
		} else if ("pic".equals(name)) {
			picItem = new PicDownItem();
		} else if ("his".equals(name)) {
			item = new BaseSoft();
		} else if (picItem != null) {
			if ("prevurl".equals(name)) {
				picItem.preUrl = getText();
			} else if ("acturl".equals(name)) {
				picItem.actUrl = getText();
			} else if ("ishor".equals(name)) {
				picItem.landSpace = getTextInt() == 1;
			} else {
				super.startTag(name);
			}
		} else if (item != null) {
			if ("appid".equals(name)) {
				// the id of a history entry is not kept
			} else if ("cname".equals(name)) {
				item.mName = getText();
			} else if ("ename".equals(name)) {
				item.mEName = getText();
			} else if ("vsname".equals(name)) {
				item.mVersion = getText();
			} else {
				super.startTag(name);
			}
		} else {
			super.startTag(name);
		}
	}

	/**
	 * Closing tags add the open picture or history entry to its list and reset the field, so later
	 * tags are read as app fields again.
	 */
	@Override
	protected void endTag(String name) throws Exception {
		if (picItem != null && "pic".equals(name)) {
			softDetail.mPics.add(picItem);
			picItem = null;
		} else if (item != null && "his".equals(name)) {
			softDetail.mSofts.add(item);
			item = null;
		} else {
			super.endTag(name);
		}
	}

}
