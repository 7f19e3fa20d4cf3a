/*
 * Lays software items out in a grid. Each list row holds mShowNum slots, where mShowNum is the
 * screen width divided by a 144-unit reference cell, capped at MAX_CLOUM_NUM. Every row layout has
 * MAX_CLOUM_NUM slots, and bindView hides the ones it does not use. Image size is derived from the
 * width left after per-column padding, and findViews applies it to each slot when the view is
 * created. notifyDataSetChanged recomputes the column count and image size before redrawing. Items
 * are addressed by row and column through getItem(px, py).
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.control.PadProcessor;

public class SoftMoreAdapter extends BaseMultiAdapter {
    static final int MAX_CLOUM_NUM = 5;
    int mShowNum;
    int mImageSize;
    BllSoftware mBll;
    ImageProcessor mImageProcessor;

    public SoftMoreAdapter(Context context, BllSoftware bll) {
	super(context, bll);
	mBll = bll;
	mShowNum = calculatorCloumNum();
	mImageSize = calculatorImgSize();
	mImageProcessor = new PadProcessor(mImageSize, mImageSize,
		(int) ViewHelper.getDimension(context, 5f));
    }

    int calculatorCloumNum() {
	// For example, if 144 converts to 432 px on a 1080 px wide screen, 1080 / 432 gives 2 columns.
	int childw = (int) ViewHelper.getDimension(mContext, 144f);// 参照物
	int s = mContext.getResources().getDisplayMetrics().widthPixels / childw;
	return Math.min(s, MAX_CLOUM_NUM);
    }

    int calculatorImgSize() {
	// Padding grows by 24 units per column; at the same scale, 2 columns give 144 px of padding
	// and (1080 - 144) / 2 = 468 px per image.
	int padding = (int) ViewHelper.getDimension(mContext, mShowNum * 24);
	return (mContext.getResources().getDisplayMetrics().widthPixels - padding)
		/ mShowNum;
    }

    @Override
    public void notifyDataSetChanged() {
	// The image size only changes when the column count changes; views that already exist keep the
	// size set in findViews.
	int num = calculatorCloumNum();
	if (num != mShowNum) {
	    mShowNum = num;
	    mImageSize = calculatorImgSize();
	}
	super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
	// Ceiling division gives the row count: 7 items in 3 columns is (7 + 2) / 3 = 3 rows.
	return mBll == null ? 0 : ((mBll.mySofts.size() + mShowNum - 1) / mShowNum);
    }

    @Override
    public Object getItem(int position) {
	// A row has no single item, so the position itself is returned.
	return position;
    }

    @Override
    public Object getItem(int px, int py) {
	// Row px and column py map to index mShowNum * px + py; for example, row 2, column 0 with 3
	// columns is item 6.
	return mBll.mySofts.get(mShowNum * px + py);
    }

    @Override
    public View createView(LayoutInflater inflate, int position) {
	View view = inflate.inflate(R.layout.item_soft_more, null);
	ViewHolder vh = new ViewHolder();
	findViews(vh, view);
	view.setTag(vh);
	return view;
    }

    @Override
    public boolean addBll(BllXmlPull xbll) {
	if (!super.addBll(xbll))
	    return false;
	BllSoftware bll = (BllSoftware) xbll;
	// Unlike the other adapters, an existing but empty bll is appended to rather than replaced.
	if (mBll == null)
	    mBll = bll;
	else {
	    mBll.mySofts.addAll(bll.mySofts);
	    mBll.mPage = bll.mPage;
	}
	return true;
    }

    @Override
    public void bindView(View convertView, int position) {
	int start = position * mShowNum;
	int size = mBll.mySofts.size();
	ViewHolder vh = (ViewHolder) convertView.getTag();
	for (int i = 0; i < mShowNum; i++) {
	    // Slots past the last item become INVISIBLE so they keep their space; for 7 items in 3
	    // columns, row 2 shows slot 0 and hides slots 1 and 2.
	    if (start + i >= size)
		vh.layouts[i].setVisibility(View.INVISIBLE);
	    else {
		vh.layouts[i].setVisibility(View.VISIBLE);
		// The slot's tag holds the row position, and setItemListener receives the column index, so
		// a click can be resolved with getItem(px, py).
		vh.layouts[i].setTag(position);
		Software sw = mBll.mySofts.get(start + i);
		vh.images[i].setUrl(sw.mMediumIcon);
		vh.texts[i].setText(sw.mName);
		vh.ratings[i].setRating(sw.mScore);
	    }
	}
	// Slots beyond the current column count are removed from the layout entirely with GONE.
	for (int i = mShowNum; i < MAX_CLOUM_NUM; i++) {
	    vh.layouts[i].setVisibility(View.GONE);
	}
    }

    void findViews(ViewHolder vh, View parent) {
	for (int i = 0; i < MAX_CLOUM_NUM; i++) {
	    // Slot 0 uses the bare id name and later slots add their index, for example item_image2
	    // for slot 2.
	    vh.layouts[i] = parent.findViewById(getId(i, "item_layout"));
	    vh.images[i] = (AsyncImageView) parent.findViewById(getId(i,
		    "item_image"));
	    vh.images[i].setDefaultImageResource(R.drawable.ic_paper_default);
	    vh.images[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE,
		    ImageView.ScaleType.FIT_XY);
	    ViewGroup.LayoutParams vl = vh.images[i].getLayoutParams();
	    vl.width = mImageSize;
	    vl.height = mImageSize;
	    vh.images[i].setLayoutParams(vl);
	    vh.images[i].setImageProcessor(mImageProcessor);
	    vh.texts[i] = (TextView) parent.findViewById(getId(i, "item_text"));
	    vh.ratings[i] = (RatingBar) parent.findViewById(getId(i,
		    "item_rating"));
	    if (i >= mShowNum)
		vh.layouts[i].setVisibility(View.GONE);
	    setItemListener(vh.layouts[i], i);
	}
    }

    int getId(int index, String pre) {
	return ViewHelper.getResourceId(mContext, pre
		+ (index == 0 ? "" : String.valueOf(index)), "id");
    }

    class ViewHolder {
	View[] layouts = new View[MAX_CLOUM_NUM];
	AsyncImageView[] images = new AsyncImageView[MAX_CLOUM_NUM];
	TextView[] texts = new TextView[MAX_CLOUM_NUM];
	RatingBar[] ratings = new RatingBar[MAX_CLOUM_NUM];
    }
}
