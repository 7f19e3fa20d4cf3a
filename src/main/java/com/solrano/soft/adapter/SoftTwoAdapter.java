/*
 * Shows a software list two entries per row: row p binds entries 2p and 2p+1 of the list held by
 * the BllSoftware, and hides the right half when the list length is odd. createView builds a row
 * and caches its widgets in a ViewHolder, and bindView fills that holder for a given row.
 * getItem(px, py) maps a row and column back to a list entry. addBll merges later pages into the
 * first loaded object, so binding always reads the combined list.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllSoftware;

public class SoftTwoAdapter extends BaseMultiAdapter {
	BllSoftware mBll;

	public SoftTwoAdapter(Context context, BllSoftware bll) {
		super(context, bll);
		mBll = bll;
	}

	@Override
	public int getCount() {
		// Rounds up: 5 entries give (5+1)/2 = 3 rows, the last holding only entry 4; a null mBll
		// gives zero rows.
		return mBll == null ? 0 : (mBll.mySofts.size() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row index, not an entry; getItem(px, py) resolves real entries.
		return position;
	}

	@Override
	public View createView(LayoutInflater inflate, int position) {
		View view = inflate.inflate(R.layout.item_soft_short, null);
		ViewHolder vh = new ViewHolder();
		vh.image = (AsyncImageView) view.findViewById(R.id.item_image);
		vh.titleTv = (TextView) view.findViewById(R.id.item_title);
		vh.sumTv = (TextView) view.findViewById(R.id.item_text);
		vh.rating = (RatingBar) view.findViewById(R.id.item_rating);
		vh.image1 = (AsyncImageView) view.findViewById(R.id.item_image1);
		vh.title1Tv = (TextView) view.findViewById(R.id.item_title1);
		vh.sum1Tv = (TextView) view.findViewById(R.id.item_text1);
		vh.rating1 = (RatingBar) view.findViewById(R.id.item_rating1);
		vh.image.setDefaultImageResource(R.drawable.ic_app_default);
		vh.image1.setDefaultImageResource(R.drawable.ic_app_default);
		vh.layout = view.findViewById(R.id.item_layout);
		vh.layout1 = view.findViewById(R.id.item_layout1);

		// The left half is registered as column 0 and the right as column 1; bindView sets each
		// half's tag to its row.
		setItemListener(vh.layout, 0);
		setItemListener(vh.layout1, 1);

		view.setTag(vh);
		return view;
	}

	@Override
	protected void doAfterCreateView(View convertView, int position) {
		// Hides both summary texts, so a row shows only icon, name and rating.
		convertView.findViewById(R.id.item_text).setVisibility(View.GONE);
		convertView.findViewById(R.id.item_text1).setVisibility(View.GONE);
	}

	@Override
	public void bindView(View convertView, int position) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		// The left entry always exists, because getCount keeps position*2 below the list size.
		Software sw = mBll.mySofts.get(position * 2);
		vh.image.setUrl(sw.mIconUrl);
		vh.titleTv.setText(sw.mName);
		vh.rating.setRating(sw.mScore);
		vh.layout.setTag(position);

		// The last row has no second item when the count is odd
		if (position * 2 + 1 < mBll.mySofts.size()) {
			// Needed because a recycled row may have been hidden while it showed an odd-length
			// last row.
			vh.layout1.setVisibility(View.VISIBLE);
			Software sw1 = mBll.mySofts.get(position * 2 + 1);
			vh.image1.setUrl(sw1.mIconUrl);
			vh.title1Tv.setText(sw1.mName);
			vh.rating1.setRating(sw1.mScore);
			vh.layout1.setTag(position);
		} else {
			// INVISIBLE, unlike GONE, keeps the empty half's space in the row.
			vh.layout1.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean addBll(BllXmlPull xbll) {
		// A rejected object stops here, before any merge.
		if (!super.addBll(xbll))
			return false;
		BllSoftware bll = (BllSoftware) xbll;
		if (mBll == null) {
			// The first object becomes the store; later ones append their entries, and the store
			// takes their newest page and result values.
			mBll = bll;
		} else {
			mBll.mySofts.addAll(bll.mySofts);
			mBll.mPage = bll.mPage;
			mBll.mResult = bll.mResult;
		}
		return true;
	}

	@Override
	public Object getItem(int px, int py) {
		// px is the row and py the column (0 or 1): row 2, column 1 gives entry 5.
		return mBll.mySofts.get(px * 2 + py);
	}

	class ViewHolder {
		AsyncImageView image, image1;
		TextView titleTv, title1Tv, sumTv, sum1Tv;
		RatingBar rating, rating1;
		View layout, layout1;
	}
}
