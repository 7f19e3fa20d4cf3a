/*
 * Fills a Gallery with preview images of PicDownItem entries through BaseBllAdapter's createView
 * and bindView hooks. All cells share one fixed size and one CaptureProcessor. Data lives in mList
 * rather than in a Bll. When the list is null or empty, the gallery still shows one placeholder
 * cell.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talnotor.soft.R;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.soft.bean.PicDownItem;
import com.solrano.soft.control.CaptureProcessor;

import java.util.ArrayList;

public class PicAdapter extends BaseBllAdapter {

	public ArrayList<PicDownItem> mList;
	ImageProcessor mProcessor;
	int mItemWidth, mItemHeight;

	/**
	 * -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so cells fill the gallery, and the processor
	 * also receives -1 for both sizes.
	 */
	public PicAdapter(Context context, ArrayList<PicDownItem> list) {
		this(context, list, -1, -1);
	}
	
	public PicAdapter(Context context, ArrayList<PicDownItem> list, int w, int h) {
		// No Bll is passed to the base class because the items come from mList.
		super(context, null);
		this.mList = list;
		this.mItemWidth = w;
		this.mItemHeight = h;
		mProcessor = new CaptureProcessor(w, mItemHeight);
	}

	@Override
	public int getCount() {
		// Reports 1 for an empty list so that a placeholder cell appears; getItem must not be
		// asked for that position, because mList holds nothing.
		return isEmptyData() ? 1 : mList.size();
	}

	public boolean isEmptyData() {
		return mList == null || mList.isEmpty();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}
	
	@Override
	public View createView(LayoutInflater inflate, int position) {
		AsyncImageView view = new AsyncImageView(mContext);
		view.setImageProcessor(mProcessor);
		view.setBackgroundColor(Color.WHITE);
		view.setLayoutParams(new Gallery.LayoutParams(mItemWidth, mItemHeight));
		view.setDefaultImageResource(R.drawable.ic_paper_default);
		view.setScaleType(
				ImageView.ScaleType.CENTER_INSIDE,
				ImageView.ScaleType.FIT_XY);
		return view;
	}

	@Override
	public void bindView(View convertView, int position) {
		AsyncImageView ai = (AsyncImageView) convertView;
		// The placeholder cell only re-applies the default drawable; a real cell loads preUrl.
		if (!isEmptyData()) {
			ai.setUrl(mList.get(position).preUrl);
		} else {
			ai.setDefaultImageResource(R.drawable.ic_paper_default);
		}
	}
}
