/*
 * Shows two category lists side by side, software cells from one data object and game cells from
 * the other, one row per index. getItem picks the software list for offset 0 and the game list for
 * any other offset. The network state merges the request states of the two objects.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.view.View;

import com.talnotor.soft.R;
import com.solrano.soft.bean.CateItem;
import com.solrano.soft.bll.BllCate;

public class CateTwoAdapter extends SoftTwoAdapter {
	BllCate mSoftBll,mGameBll;

	public CateTwoAdapter(Context context, BllCate softCate, BllCate gameCate) {
		super(context, null);
		mSoftBll=softCate;
		mGameBll=gameCate;
	}

	@Override
	public int getCount() {
		// The row count is the longer list. For example, 5 software and 3 game categories give 5
		// rows, and rows 3 and 4 have no game cell.
		int count = 0;
		if(mSoftBll != null)  
			count = Math.max(count, mSoftBll.myCates.size());
		if(mGameBll != null) 
			count = Math.max(count, mGameBll.myCates.size());
		return count;
	}

	protected void doAfterCreateView(View convertView, int position) {
		convertView.findViewById(R.id.item_rating).setVisibility(View.GONE);
		convertView.findViewById(R.id.item_rating1).setVisibility(View.GONE);
	}
	
	@Override
	public void bindView(View convertView, int position) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		//soft
		CateItem cate = getCate(mSoftBll,position);
		// The row index is stored as an Integer tag on each cell before the null check, so even a
		// hidden cell carries its row.
		vh.layout.setTag(Integer.valueOf(position));
		if(cate == null){
			// INVISIBLE rather than GONE keeps the empty cell's space, so the other cell does not
			// shift.
			vh.layout.setVisibility(View.INVISIBLE);
		}else{
			vh.layout.setVisibility(View.VISIBLE);
			vh.image.setUrl(cate.iconUrl);
			vh.titleTv.setText(cate.className);
			vh.sumTv.setText(String.format(mContext.getString(R.string.item_total),cate.appCount));
		}
		//game
		cate = getCate(mGameBll,position);
		vh.layout1.setTag(Integer.valueOf(position));
		if(cate == null){
			vh.layout1.setVisibility(View.INVISIBLE);
		}else{
			vh.layout1.setVisibility(View.VISIBLE);
			vh.image1.setUrl(cate.iconUrl);
			vh.title1Tv.setText(cate.className);
			vh.sum1Tv.setText(String.format(mContext.getString(R.string.item_total),cate.appCount));
		}
	}
	
	CateItem getCate(BllCate bll,int position){
		// Returns null for a missing data object or an index past the end, and bindView uses that
		// null to hide the cell.
		if(bll != null && bll.myCates.size() > position){
			return bll.myCates.get(position);
		}else
			return null;
	}
	
	public BllCate getBll(boolean soft){
		return soft?mSoftBll:mGameBll;
	}

	@Override
	public CateItem getItem(int position, int offset) {
		return offset == 0? getCate(mSoftBll,position) : getCate(mGameBll,position);
	}
	
	/**
	 * The result is 0 when both objects are null. Otherwise it is the software state, and the game
	 * state is used only when that is -1. A remaining -1 becomes 0 only when both objects exist
	 * and both are empty.
	 */
	public int getNetRequestState(){
		int result;
		if(mSoftBll==null&&mGameBll==null){
			result= 0;
		}else{
		result=-1;
		if(mSoftBll!=null){
			result= mSoftBll.mResult.getRequestState();
		}
		if(-1==result&&mGameBll!=null){
			result= mGameBll.mResult.getRequestState();
		}
		if(-1==result&&mSoftBll!=null&&mGameBll!=null){
			if(mSoftBll.isEmpty()&&mGameBll.isEmpty()){
				result= 0;
			}
		}
		}
		return result;
	}
}
