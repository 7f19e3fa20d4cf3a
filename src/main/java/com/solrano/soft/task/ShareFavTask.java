/*
 * Records an item as a favourite or as a share in the background, calling BllShareFavAdd.addFav or
 * addShare depending on the isFav flag. The item is identified by its type, category id, id and
 * name.
 */
package com.solrano.soft.task;

import android.content.Context;

import com.solrano.base.task.BaseTask;
import com.solrano.soft.bll.BllShareFavAdd;

public class ShareFavTask extends BaseTask {
	BllShareFavAdd mBll;
	boolean mIsFav;
	int mType, mAppCateId, mId;
	String mName;

	public ShareFavTask(Context act, boolean isFav, int type, int appCateId,
			int id, String name) {
		// The task type is 0 for favourites and 1 for shares, which distinguishes the two kinds of
		// task.
		super(act, isFav ? 0 : 1);
		mIsFav = isFav;
		mType = type;
		mAppCateId = appCateId;
		mId = id;
		mName = name;
	}

	@Override
	protected String doInBackground(String... params) {
		if (mIsFav) {
			mBll = new BllShareFavAdd().addFav(mContext, mType, mAppCateId,
					mId, mName);
		} else {
			mBll = new BllShareFavAdd().addShare(mContext, mType, mAppCateId,
					mId, mName);
		}
		return super.doInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
}
