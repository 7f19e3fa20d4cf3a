/*
 * Fetches hot keywords through BllHotKey and, in the same background pass, a voice-app record
 * through BllVoice. Only the hot-key result is returned by getResult. The voice request is passed
 * a save path under internal storage that comes from getVoiceCachePath.
 */
package com.solrano.soft.task;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.config.BasePath;
import com.solrano.base.task.BaseTask;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllHotKey;
import com.solrano.soft.config.UrlCfg;

public class HotKeyTask extends BaseTask {
	BllHotKey mBll;

	/**
	 * Shared with BllVoice.getVoice, which passes this path to BllObject.Get.
	 */
	public static String getVoiceCachePath() {
		return BasePath.getInternalPath() + "voice";
	}

	public HotKeyTask(Context act) {
		super(act);
	}

	@Override
	protected String doInBackground(String... params) {
		mBll = new BllHotKey().getHotKey(mContext);
		// The BllVoice result is not kept by this task and is never part of the returned Message.
		new BllVoice().getVoice(mContext);
		return super.doInBackground(params);
	}

	@Override
	protected Message getResult() {
		Message msg = Message.obtain();
		msg.obj = mBll;
		return msg;
	}

	public static class BllVoice extends BllXmlPull {
		private static final long serialVersionUID = -3894192003627478268L;
		public Software mySoftware;

		public BllVoice() {
			mySoftware = new Software();
		}

		@Override
		public boolean isEmpty() {
			// A voice record counts as empty when no downurl element was parsed.
			return TextUtils.isEmpty(mySoftware.mLoadUrl);
		}

		public BllVoice getVoice(Context context) {
			String savePath = getVoiceCachePath();
			BllVoice bll = (BllVoice) BllObject.Get(this, context,
					UrlCfg.URL_VOICE, "", null, savePath,
					false, true);
			// Falls back to this instance when Get returns null, so callers always receive a
			// non-null BllVoice.
			return bll != null ? bll : this;
		}

		@Override
		public void startTag(String localName) throws Exception {
			if ("appid".equals(localName)) {
				mySoftware.mId = getTextInt();
			} else if ("cname".equals(localName)) {
				mySoftware.mName = getText();
			} else if ("ename".equals(localName)) {
				mySoftware.mEName = getText();
			} else if ("package".equals(localName)) {
				mySoftware.mPackage = getText();
			} else if ("vsname".equals(localName)) {
				mySoftware.mVersion = getText();
			} else if ("filesize".equals(localName)) {
				mySoftware.mSize = getText();
			} else if ("icons".equals(localName)) {
				mySoftware.mIconUrl = getText();
			} else if ("downurl".equals(localName)) {
				mySoftware.mLoadUrl = getText();
			} else {
				super.startTag(localName);
			}
		}
	}
}
