/*
 * Shows the entries of a BllPrettify three per row, with each adapter row made of three cells.
 * bindView fills the cells from index position*3 onwards and hides any cell past the end. Clicks
 * go through BaseMultiAdapter.setItemListener with a column number of 0 to 2, and the cell layouts
 * are tagged with the row number. getItem(px, py) maps that row and column back to an entry.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.image.DefaultImageProcessor;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.soft.bean.Prettify;
import com.solrano.soft.bll.BllPrettify;

public class PrettifyThreeAdapter extends BaseMultiAdapter {

	BllPrettify mBll;
	ImageProcessor mProcessor;
	
	public PrettifyThreeAdapter(Context context, BllPrettify bll) {
		super(context, bll);
		mBll = bll;
		int w = context.getResources().getDimensionPixelSize(R.dimen.pf_wthum);
		int h = context.getResources().getDimensionPixelSize(R.dimen.pf_hthum);
		mProcessor = new DefaultImageProcessor(w, h, Color.WHITE);
	}

	@Override
	public int getCount() {
		// Rounds up: 7 entries give (7+2)/3 = 3 rows, the last holding one visible cell; 0 entries
		// give 0 rows.
		return mBll == null ? 0 : (mBll.myPrettifys.size() + 2) / 3;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row index itself, not an entry; use the two-argument form for data.
		return position;
	}

	@Override
	public Object getItem(int px, int py) {
		// px is the row and py the column 0 to 2. With 7 entries, row 2 column 0 is index 6, but
		// column 1 would be index 7 and out of range, so only visible cells may be looked up.
		return mBll.myPrettifys.get(px * 3 + py);
	}
	
	class ViewHolder {
		View layout, layout1, layout2;
		AsyncImageView image, image1, image2;
		TextView tv, tv1, tv2;
	}

	@Override
	public View createView(LayoutInflater inflate, int position) {
		View view = inflate.inflate(R.layout.item_prettify_three, null);
		ViewHolder vh = new ViewHolder();
		vh.layout = view.findViewById(R.id.item_layout);
		vh.layout1 = view.findViewById(R.id.item_layout1);
		vh.layout2 = view.findViewById(R.id.item_layout2);
		
		vh.image = (AsyncImageView) view.findViewById(R.id.item_image);
		vh.image1 = (AsyncImageView) view.findViewById(R.id.item_image1);
		vh.image2 = (AsyncImageView) view.findViewById(R.id.item_image2);
		
		vh.tv = (TextView) view.findViewById(R.id.item_text);
		vh.tv1 = (TextView) view.findViewById(R.id.item_text1);
		vh.tv2 = (TextView) view.findViewById(R.id.item_text2);
		
		vh.image.setDefaultImageResource(R.drawable.ic_paper_default);
		vh.image1.setDefaultImageResource(R.drawable.ic_paper_default);
		vh.image2.setDefaultImageResource(R.drawable.ic_paper_default);
		
		vh.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.FIT_XY);
		vh.image1.setScaleType(ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.FIT_XY);
		vh.image2.setScaleType(ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.FIT_XY);
		
		int color = mContext.getResources().getColor(R.color.white);
		vh.image.setBackgroundColor(color);
		vh.image1.setBackgroundColor(color);
		vh.image2.setBackgroundColor(color);
		
		vh.image.setImageProcessor(mProcessor);
		vh.image1.setImageProcessor(mProcessor);
		vh.image2.setImageProcessor(mProcessor);
		
		// These column numbers match the +0, +1 and +2 offsets used in bindView and in getItem(px,
		// py).
		setItemListener(vh.layout, 0);
		setItemListener(vh.layout1, 1);
		setItemListener(vh.layout2, 2);

		view.setTag(vh);
		return view;
	}

	@Override
	public void bindView(View convertView, int position) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		
		int start = position * 3;
		int total = mBll.myPrettifys.size();
		setValue(vh.layout, vh.image, vh.tv, start, total);
		setValue(vh.layout1, vh.image1, vh.tv1, start + 1, total);
		setValue(vh.layout2, vh.image2, vh.tv2, start + 2, total);
	}

	void setValue(View layout, AsyncImageView image, TextView tv, int start, int total) {
		// INVISIBLE rather than GONE keeps the remaining cells in their columns on the last row.
		if (start >= total) {
			layout.setVisibility(View.INVISIBLE);
			return;
		}
		Prettify pf = mBll.myPrettifys.get(start);
		layout.setVisibility(View.VISIBLE);
		// Each of the three cells gets the same tag, the row number (for example, start 7 gives
		// 2); the column comes from setItemListener.
		layout.setTag(start / 3);
		image.setUrl(pf.myIconUrl);
		tv.setText(pf.myName);
	}
}
