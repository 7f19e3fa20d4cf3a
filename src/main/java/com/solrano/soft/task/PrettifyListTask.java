/*
 * Loads a prettify list in the background, either a recommendation list keyed by type or a sorted
 * list paged by CPage, and returns the BllPrettify as the Message obj.
 */
package com.solrano.soft.task;

import android.content.Context;
import android.os.Message;

import com.solrano.base.bll.CPage;
import com.solrano.base.task.BaseTask;
import com.solrano.soft.bll.BllPrettify;

public class PrettifyListTask extends BaseTask {
	BllPrettify mBll;
	boolean mIsReference;
	int mParam;
	CPage mPage;
	final int[] sorts = new int[] { 0, 2 };

	public PrettifyListTask(Context context, int type, boolean reference,
			CPage page) {
		// Reference lists use task type -1, while other lists pass their type through as the task
		// type.
		super(context, reference ? -1 : type);
		mIsReference = reference;
		mPage = page;
		mParam = type;
	}

	@Override
	protected Message getResult() {
		Message msg = Message.obtain();
		msg.obj = mBll;
		return msg;
	}

	@Override
	protected String doInBackground(String... params) {
		if (mIsReference) {
			mBll = new BllPrettify().getRecommendList(mContext, mParam, mPage);
		} else {
			// mTaskType indexes sorts, so 0 requests sort 0 and 1 requests sort 2; any other value
			// falls outside the two-element array.
			mBll = new BllPrettify().getList(mContext, sorts[mTaskType], mPage);
		}
		return super.doInBackground(params);
	}
}
