/*
 * Loads one app's details in the background, through BllDetail normally or through BllPDetail when
 * the isPF flag is set. getResult returns whichever parser was produced as the Message obj.
 */
package com.solrano.soft.task;

import android.content.Context;
import android.os.Message;

import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.task.BaseTask;
import com.solrano.soft.bll.BllDetail;
import com.solrano.soft.bll.BllPDetail;

public class DetailTask extends BaseTask {
	BllXmlPull mBll;
	int mAppId;
	boolean mIsPF;

	public DetailTask(Context act, int appid, boolean isPF) {
		// The task type is always 0 for this task.
		super(act,0);
		mAppId = appid;
		mIsPF = isPF;
	}

	@Override
	protected String doInBackground(String... params) {
		if (!mIsPF) {
			mBll = new BllDetail().getDetailFromId(mContext, mAppId);
		} else {
			mBll = new BllPDetail().getPFDetail(mContext, mAppId);
		}
		return super.doInBackground(params);
	}

	@Override
	protected Message getResult() {
		Message msg = Message.obtain();
		msg.obj = mBll;
		return msg;
	}
}
