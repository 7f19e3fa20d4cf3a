/*
 * Shows image files given by local path as thumbnails in a list or grid, one AsyncImageView per
 * cell, built in code rather than inflated. Each view is decoded from its path on every getView at
 * the paper_thum size, and its cell height comes from the screen width. mDatas is public and read
 * directly on every call, so whoever changes it must call notifyDataSetChanged.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talnotor.soft.R;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.base.utils.UBitmap;
import com.solrano.base.utils.ViewHelper;

import java.util.ArrayList;

public class PaperLocalAdapter extends BaseAdapter {

	public ArrayList<String> mDatas;
	Context mContext;
	LayoutInflater mInflater;
	/**
	 * paper_thum in pixels; used both as the decode size and as the nominal cell width in
	 * getHeight.
	 */
	int mImgSize;

	public PaperLocalAdapter(Context context, ArrayList<String> datas) {
		this.mDatas = datas;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mImgSize = context.getResources().getDimensionPixelSize(R.dimen.paper_thum);
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Works out how many mImgSize cells fit across the screen minus one margin, shares the width
	 * equally, then subtracts two and a half margins. For example, width 1080, margin 42 and
	 * mImgSize 300 give 1038, then 3 cells, then 346, and 346 - 105 = 241.
	 */
	int getHeight() {
		int margin =  (int)ViewHelper.getDimension(mContext, 14f);
		int width = mContext.getResources().getDisplayMetrics().widthPixels
				- margin;
		int itemNum = width / mImgSize;
		int realSize = width / itemNum;
		return realSize - margin * 5 / 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AsyncImageView view;
		// The height is set only on new views; recycled views keep the height they were created
		// with.
		if (convertView == null) {
			view = new AsyncImageView(mContext);
			view.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, getHeight()));
		} else {
			view = (AsyncImageView) convertView;
		}
		// The scale type is set on every bind because a recycled view may still carry the type
		// from the other branch.
		try {
			Bitmap bt = UBitmap.getThumbnailBitmap(mDatas.get(position),
					mImgSize, mImgSize);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setDefaultImageBitmap(bt);
		} catch (OutOfMemoryError e) {
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view.setDefaultImageResource(R.drawable.ic_paper_default);
		}
		return view;
	}
}
