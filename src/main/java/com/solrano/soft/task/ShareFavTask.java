package com.solrano.soft.task;

import android.content.Context;

import com.solrano.base.task.BaseTask;
import com.solrano.soft.bll.BllShareFavAdd;

public class ShareFavTask extends BaseTask {
	BllShareFavAdd mBll;
	boolean mIsFav;
	int mClassId, mAppCateId, mId;
	String mName;

	public ShareFavTask(Context act, boolean isFav, int classid, int appCateId,
			int id, String name) {
		super(act, isFav ? 0 : 1);
		mIsFav = isFav;
		mClassId = classid;
		mAppCateId = appCateId;
		mId = id;
		mName = name;
	}

	@Override
	protected String doInBackground(String... params) {
		if (mIsFav) {
			mBll = new BllShareFavAdd().addFav(mContext, mClassId, mAppCateId,
					mId, mName);
		} else {
			mBll = new BllShareFavAdd().addShare(mContext, mClassId, mAppCateId,
					mId, mName);
		}
		return super.doInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
}
