/*
 * Loads software lists in the background for three uses chosen by constructor: a search by key, a
 * category or theme list by parent and class id, or a recommendation list. The resulting
 * BllSoftware is returned as the Message obj.
 */
package com.solrano.soft.task;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.solrano.base.bll.CPage;
import com.solrano.base.task.BaseTask;
import com.solrano.soft.bll.BllSoftware;

public class SoftTask extends BaseTask {
	BllSoftware mBll;
	int myParentId, myClassId, mySort;
	CPage myPage;
	int myPayType;

	String mSearchKey;

	public SoftTask(Context act, int parentId, int classId, int sort, CPage page) {
		super(act, sort);
		myParentId = parentId;
		myClassId = classId;
		// sort 2 requests sort 1 with pay type 3; the others shift by one, capped at 3
		if (sort == 2) {
			mySort = 1;
			myPayType = 3;
		} else {
			// For example, sort 0 becomes 1, and sort 5 becomes 3.
			mySort = Math.min(3, sort + 1);
			myPayType = -1;
		}
		myPage = page;
	}

	@Override
	protected Message getResult() {
		Message msg = Message.obtain();
		msg.obj = mBll;
		return msg;
	}

	/**
	 * Leaves myParentId at 0 and mSearchKey unset, so doInBackground takes the recommendation
	 * branch with appid as the class id.
	 */
	public SoftTask(Context act, int appid, int type) {
		super(act, type);
		myClassId = appid;
	}

	/**
	 * A non-empty key takes precedence over every id in doInBackground.
	 */
	public SoftTask(Context context, String key, CPage page) {
		super(context);
		mSearchKey = key;
		myPage = page;
	}

	@Override
	protected String doInBackground(String... params) {
		if (!TextUtils.isEmpty(mSearchKey)) {
			mBll = new BllSoftware().getSearchList(mContext, mSearchKey, myPage);
		} else if (myParentId == 4) {
			mBll = new BllSoftware().getThemeList(mContext, myClassId, myPage);
		} else {
			// Any other non-zero parent id loads a category list with the translated sort, pay
			// type and the reload flag.
			if (myParentId != 0) {
				mBll = new BllSoftware().getSoftOfCate(mContext, myParentId, myClassId,
						mySort, myPayType, myPage, mReload);
			} else {
				mBll = new BllSoftware().getRecommendList(mContext, myClassId);
			}
		}
		return super.doInBackground(params);
	}
}
