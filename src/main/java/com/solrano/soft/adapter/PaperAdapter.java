/*
 * Shows the papers of a BllPaper as image views of one computed height, each loading its paper's
 * myMideumImg URL. addBll appends each newly loaded page to the held list, so the grid grows as
 * pages arrive.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.image.DefaultImageProcessor;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.bll.BllPaper;

public class PaperAdapter extends BaseBllAdapter {

	BllPaper mBll;
	int mImgSize;
	ImageProcessor mProcessor;
	
	public PaperAdapter(Context context, BllPaper bll) {
		super(context, bll);
		mBll = bll;
		// Target thumbnail width that getHeight uses to work out how many columns fit.
		mImgSize = context.getResources().getDimensionPixelSize(R.dimen.paper_thum);
		mProcessor = new DefaultImageProcessor(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT, -1);
	}

	@Override
	public int getCount() {
		return mBll == null ? 0 : mBll.myPapers.size();
	}

	@Override
	public Object getItem(int position) {
		return mBll.myPapers.get(position);
	}

	@Override
	public boolean addBll(BllXmlPull xbll) {
		boolean success = super.addBll(xbll);
		if (!success) {
			return false;
		}
		// Reached only after the base class accepts the bll; the cast requires a BllPaper.
		BllPaper bll = (BllPaper) xbll;
		if (mBll == null) {
			mBll = bll;
		} else {
			mBll.myPapers.addAll(bll.myPapers);
			// The page number is taken from the page just added.
			mBll.mPage = bll.mPage;
		}
		return true;
	}

	int getHeight() {
		int gap = (int) ViewHelper.getDimension(mContext, 14f);
		int width = mContext.getResources().getDisplayMetrics().widthPixels - gap;
		// The column count is width / mImgSize, and the height is one column's width minus 2.5
		// gaps. Example: with a 1080 px screen and a 42 px gap, width is 1038; mImgSize 300 gives
		// 3 columns, and 346 - 105 = 241.
		return width / (width / mImgSize) - gap * 5 / 2;
	}

	@Override
	public View createView(LayoutInflater inflate, int position) {
		AsyncImageView iv = new AsyncImageView(mContext);
		iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getHeight()));
		iv.setDefaultImageResource(R.drawable.ic_paper_default);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE,ImageView.ScaleType.FIT_XY);
		iv.setAdjustViewBounds(true);
		return iv;
	}

	@Override
	public void bindView(View convertView, int position) {
		AsyncImageView iv = (AsyncImageView) convertView;
		iv.setUrl(mBll.myPapers.get(position).myMideumImg);
	}
}
