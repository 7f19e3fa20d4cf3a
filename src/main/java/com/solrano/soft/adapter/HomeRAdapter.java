/*
 * Shows a BllHomeRecommend's items in rows of four, split into a first section of mSeparate items
 * and a rest shown once setShowNext(true) is called. getCount and bindView both count rows from
 * the active section. bindView takes each slot's item index as the row start plus the slot number.
 * The first and last rows get rounded top or bottom backgrounds, so the rows draw as one box, and
 * each slot's button takes its state from AppLogicControl.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.download.FileSeed;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllHomeRecommend;
import com.solrano.soft.control.AppLogicControl;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.DrawableCom;

public class HomeRAdapter extends BaseMultiAdapter {
	BllHomeRecommend mBll;
	float[] outerRoundsTop;
	float[] outerRoundsBottom;
	int mBackColor = 0;
	Rect mPadding;
	int mSeparate;
	boolean isShowNext;

	public HomeRAdapter(Context context, BllHomeRecommend bll) {
		super(context, bll);
		mBll = bll;
		float radius = ViewHelper.getDimension(mContext, 15f);
		// Four radii for DrawableCom.getBoxBg: the top array puts 15 dp in the first two entries,
		// the bottom array in the last two.
		outerRoundsTop = new float[] { radius, radius, 0, 0 };
		outerRoundsBottom = new float[] { 0, 0, radius, radius };
		mPadding = new Rect((int) ViewHelper.getDimension(mContext, 16f), (int) ViewHelper.getDimension(mContext, 13f),
				(int) ViewHelper.getDimension(mContext, 10f), (int) ViewHelper.getDimension(mContext, 13f));
		// mSeparate is the second value of myNodes and is used as the size of the first section.
		// With no bll, or fewer than two nodes, it is 0 and the first section is empty.
		if (bll == null || bll.myNodes.size() < 2) {
			mSeparate = 0;
		} else {
			mSeparate = bll.myNodes.get(1);
		}
	}

	/**
	 * 是否显示更多，显示更多后将显示剩下应用
	 */
	public void setShowNext(boolean show) {
		isShowNext = show;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mBll == null || mBll.isEmpty()) {
			return 0;
		}
		// Division by four rounded up. Example: 10 items with mSeparate 6 give (6 + 3) / 4 = 2
		// rows when hidden, and (4 + 3) / 4 = 1 row when shown.
		return ((isShowNext ? (mBll.myItems.size() - mSeparate) : mSeparate) + 3) / 4;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public Object getItem(int px, int py) {
		// px is the index into myItems that bindView stores in each slot's tag; py is not read.
		return mBll.myItems.get(px);
	}

	@Override
	public View createView(LayoutInflater inflate, int position) {
		View view = inflate.inflate(R.layout.item_soft_four, null);
		ViewHolder vh = new ViewHolder();
		vh.root = view;
		vh.texts[0] = (TextView) view.findViewById(R.id.item_text);
		vh.texts[1] = (TextView) view.findViewById(R.id.item_text1);
		vh.texts[2] = (TextView) view.findViewById(R.id.item_text2);
		vh.texts[3] = (TextView) view.findViewById(R.id.item_text3);
		vh.texts[4] = (TextView) view.findViewById(R.id.item_title);
		vh.images[0] = (AsyncImageView) view.findViewById(R.id.item_image);
		vh.images[1] = (AsyncImageView) view.findViewById(R.id.item_image1);
		vh.images[2] = (AsyncImageView) view.findViewById(R.id.item_image2);
		vh.images[3] = (AsyncImageView) view.findViewById(R.id.item_image3);
		// item_layout goes to index 4, so layout[0..3] line up with the texts, images and buttons
		// of the four slots.
		vh.layout[4] = view.findViewById(R.id.item_layout);
		vh.layout[0] = view.findViewById(R.id.item_layout1);
		vh.layout[1] = view.findViewById(R.id.item_layout2);
		vh.layout[2] = view.findViewById(R.id.item_layout3);
		vh.layout[3] = view.findViewById(R.id.item_layout4);
		vh.btns[0] = (Button) view.findViewById(R.id.item_btn);
		vh.btns[1] = (Button) view.findViewById(R.id.item_btn1);
		vh.btns[2] = (Button) view.findViewById(R.id.item_btn2);
		vh.btns[3] = (Button) view.findViewById(R.id.item_btn3);
		// A button's tag is its image view, whose tag bindView sets to the Software, so the shared
		// download listener can reach the item from the button.
		vh.btns[0].setTag(vh.images[0]);
		vh.btns[1].setTag(vh.images[1]);
		vh.btns[0].setTag(vh.images[2]);
		vh.btns[3].setTag(vh.images[3]);
		for (int i = 0; i < 4; i++) {
			setItemListener(vh.layout[i], i);
			vh.btns[i].setOnClickListener(ViewUtil.downClickListener);
			vh.images[i].setDefaultImageResource(R.drawable.ic_app_default);
		}
		view.setTag(vh);
		return view;
	}

	private int getPositionType(int position) {
		// The first row gets 1 and the last row 2, any other row 0; a single row counts as first
		// and gets only the top rounding.
		return position == 0 ? 1 : (position == getCount() - 1 ? 2 : 0);
	}

	@Override
	public void bindView(View convertView, int position) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		int posType = getPositionType(position);
		if (posType == 1) {
			vh.root.setBackgroundDrawable(DrawableCom.getBoxBg(mContext, mBackColor, outerRoundsTop, mPadding));
		} else if (posType == 2) {
			vh.root.setBackgroundDrawable(DrawableCom.getBoxBg(mContext, mBackColor, outerRoundsBottom, mPadding));
		} else {
			vh.root.setBackgroundDrawable(DrawableCom.getBoxBg(mContext, mBackColor, null, mPadding));
		}
		int total = isShowNext ? mBll.myItems.size() : mSeparate;
		// When the rest is shown, rows start after the first section; e.g. with mSeparate 6, row 1
		// holds items 10 to 13.
		int start = isShowNext ? (mSeparate + position * 4) : position * 4;
		for (int i = 0; i < 4; i++) {
			// Slots past the section end become INVISIBLE, so the last row keeps its four column
			// widths.
			if (start + i >= total) {
				vh.layout[i].setVisibility(View.INVISIBLE);
			} else {
				Software sw = mBll.myItems.get(start + i);
				vh.images[i].setTag(sw);
				vh.btns[i].setTag(vh.images[i]);
				vh.layout[i].setVisibility(View.VISIBLE);
				// The item index stored here is what getItem(px, py) receives as px.
				vh.layout[i].setTag(start + i);
				vh.images[i].setUrl(sw.mIconUrl);
				vh.texts[i].setText(sw.mName);
				// The button state is keyed by package name, or by the numeric id when the package
				// is empty.
				String id = sw.mPackage;
				if (TextUtils.isEmpty(id)) {
					id = String.valueOf(sw.mId);
				}
				AppLogicControl.getInstance().setButtonState(vh.btns[i], FileSeed.FileType.SOFT, id);
			}
		}
	}

	class ViewHolder {
		View root;
		TextView texts[] = new TextView[5];
		AsyncImageView images[] = new AsyncImageView[4];
		Button btns[] = new Button[4];
		View layout[] = new View[5];
	}
}
