/*
 * Provides a base list adapter in which subclasses supply row creation and binding, and this class
 * drives the two steps. getView creates a row only when no recycled view is passed in, runs a
 * one-time hook on that new row, then binds it on every call. It also holds one BllXmlPull data
 * object and reports its page and its network request state.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;

public abstract class BaseBllAdapter extends BaseAdapter {
	protected Context mContext;
	private LayoutInflater mInflate;
	protected BllXmlPull tempBll;
	public BaseBllAdapter(Context context,BllXmlPull bll){
		mContext = context;
		mInflate = LayoutInflater.from(mContext);
		tempBll = bll;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected void doAfterCreateView(View convertView, int position) {
	}

	public abstract View createView(LayoutInflater inflate, int position);
	public abstract void bindView(View view, int position);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// doAfterCreateView runs only for freshly created rows, so one-time setup belongs there.
		// bindView must reset every per-position detail, because a recycled row still carries the
		// last row's state.
		if (convertView == null) {
			convertView = createView(mInflate, position);
			doAfterCreateView(convertView, position);
		}
		bindView(convertView, position);
		return convertView;
	}

	/**
	 * Only checks the argument and stores nothing: null or empty gives false, anything else gives
	 * true.
	 */
	public boolean addBll(BllXmlPull bll) {
		if (bll == null || bll.isEmpty()) {
			return false;
		}
		return true;
	}

	public CPage getPage() {
		// With no data object, each call returns a new CPage rather than a shared one.
		return tempBll == null ? new CPage() : tempBll.mPage;
	}
	
	public BllXmlPull getBll(){
		return tempBll;
	}
	
	public int getNetRequestState(){
		// Without a data object the state stays 0.
		int result=0;
		if(tempBll!=null){
			result= tempBll.mResult.getRequestState();
			// a state of -1 with no data loaded is reported as 0
			if(result==-1){
				result=tempBll.isEmpty()?0:-1;
			}
		}
		return result;
	}

}
