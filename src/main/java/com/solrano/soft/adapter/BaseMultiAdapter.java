/*
 * Extends the list base to rows that hold several clickable items. Each item reports its row index
 * and its offset within the row to one listener that is registered once on the adapter.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.view.View;

import com.solrano.base.bll.BllXmlPull;

public abstract class BaseMultiAdapter extends BaseBllAdapter {
	protected OnItemClickListener mItemListener;

	public BaseMultiAdapter(Context context, BllXmlPull bll) {
		super(context, bll);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mItemListener = l;
	}

	public OnItemClickListener getOnItemClickListener() {
		return mItemListener;
	}


	public abstract Object getItem(int position, int offset) ;
	
	/**
	 * The clicked view's tag must already hold an Integer row index, since onClick casts it.
	 * mItemListener is read when the click happens, so a listener set after binding still receives
	 * it.
	 */
	protected void setItemListener(View item, final int offset) {
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemListener != null) {
					mItemListener.onItemClick(BaseMultiAdapter.this, v,
							(Integer) v.getTag(),offset);
				}
			}
		});
	}

	public interface OnItemClickListener {
		public void onItemClick(BaseMultiAdapter adapter, View v, int index,
				int adapterIndex);
	}
}
