/*
 * Runs a software-list check on a background thread with the stored parameter string, then hands
 * the resulting BllSoftware to the caller as the obj of the Message that getResult builds.
 */
package com.solrano.soft.task;

import android.content.Context;
import android.os.Message;

import com.solrano.base.task.BaseTask;
import com.solrano.soft.bll.BllSoftware;

public class CheckTask extends BaseTask {
	BllSoftware mBll;
	String mParams;

	public CheckTask(Context act, String params) {
		super(act);
		mParams = params;
	}

	@Override
	protected Message getResult() {
		Message msg = Message.obtain();
		msg.obj = mBll;
		return msg;
	}

	@Override
	protected String doInBackground(String... params) {
		mBll = new BllSoftware().checkSoftList(mContext, mParams);
		return super.doInBackground(params);
	}
}
