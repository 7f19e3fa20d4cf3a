/*
 * Lists the categories of a BllRPCate as plain text rows, with an "all" entry put in front. The
 * row whose id matches the selected category is coloured blue and the others white.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.bean.RPCate;
import com.solrano.soft.bll.BllRPCate;

public class MenuAdapter extends BaseBllAdapter {

	BllRPCate mBll;
	int mCurCateId;

	public MenuAdapter(Context context, BllRPCate bll) {
		super(context, bll);
		mBll = bll;
		// Runs on every construction and inserts the "all" entry into the given bll.
		initBll();
	}

	void initBll() {
		// A null bll becomes an empty one, so the menu still holds the "all" entry.
		if (mBll == null) {
			mBll = new BllRPCate();
		}
		RPCate item = new RPCate();
		// Id 0 equals mCurCateId's starting value, so "all" shows as selected until setSelectId
		// picks another.
		item.myId = 0;
		item.myName = mContext.getString(R.string.all);
		mBll.myCates.add(0, item);
	}

	@Override
	public int getCount() {
		return mBll.myCates.size();
	}

	@Override
	public Object getItem(int position) {
		return mBll.myCates.get(position);
	}

	public void setSelectId(int id) {
		// A negative id, or the id already selected, is ignored and causes no refresh.
		if (mCurCateId != id && id >= 0) {
			mCurCateId = id;
			notifyDataSetChanged();
		}
	}

	@Override
	public View createView(LayoutInflater inflate, int position) {
		TextView tv = new TextView(mContext);
		Resources res = mContext.getResources();
		tv.setTextSize(16f);
		tv.setPadding((int)ViewHelper.getDimension(mContext, 28f), res.getDimensionPixelSize(R.dimen.spaceSmall), 0,
				res.getDimensionPixelSize(R.dimen.spaceSmall));
		tv.setSingleLine();
		// A marquee scrolls only while the view is selected, so this makes long names scroll
		// without focus.
		tv.setSelected(true);
		tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		return tv;
	}

	@Override
	public void bindView(View convertView, int position) {
		RPCate item = mBll.myCates.get(position);
		TextView tv = (TextView) convertView;
		tv.setText(item.myName);
		if (mCurCateId == item.myId) {
			tv.setTextColor(mContext.getResources().getColor(R.color.blue));
		} else {
			tv.setTextColor(mContext.getResources().getColor(R.color.white));
		}
	}

}
