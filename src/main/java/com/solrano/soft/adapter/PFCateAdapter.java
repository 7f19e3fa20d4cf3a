/*
 * Lists a BllRPCate's categories as text rows, each bound with the category's own icon on the left
 * and an arrow on the right.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.bean.RPCate;
import com.solrano.soft.bll.BllRPCate;

public class PFCateAdapter extends BaseBllAdapter {

	BllRPCate mBll;

	public PFCateAdapter(Context context, BllRPCate bll) {
		super(context, bll);
		mBll = bll;
	}

	@Override
	public int getCount() {
		// A null bll gives an empty list.
		return mBll == null ? 0 : mBll.myCates.size();
	}

	@Override
	public Object getItem(int position) {
		return mBll.myCates.get(position);
	}

	@Override
	public View createView(LayoutInflater inflate, int position) {
		TextView tv = new TextView(mContext, null, R.attr.textAppearancePrimary);
		tv.setLayoutParams(ViewHelper.getALParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.CENTER_VERTICAL);
		// bindView replaces all four compound drawables, so once a row is bound it shows icon left
		// and arrow right instead of this bottom arrow.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_set_go);
		int space = mContext.getResources().getDimensionPixelSize(R.dimen.spaceSmall);
		tv.setPadding(space, space, space, space);
		tv.setCompoundDrawablePadding(space);
		return tv;
	}

	@Override
	public void bindView(View convertView, int position) {
		TextView tv = (TextView) convertView;
		RPCate cate = mBll.myCates.get(position);
		tv.setText(cate.myName);
		// The left icon comes from RPCate.getResources with the "pf%d" pattern.
		tv.setCompoundDrawablesWithIntrinsicBounds(cate.getResources(mContext, "pf%d"), 0, R.drawable.ic_set_go, 0);
	}
}
