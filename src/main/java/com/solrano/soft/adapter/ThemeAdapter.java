/*
 * Lists themes in one of two row layouts, chosen at construction, with every preview image forced
 * to one shared size. The constructor computes that size once and builds a single ThemeProcessor
 * of the same size. createView applies the size and processor to each new row's image. bindView
 * fills image, title, summary and, when the layout has them, time and hot count. addBll appends
 * later pages into the first loaded BllTheme.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.bean.Theme;
import com.solrano.soft.bll.BllTheme;
import com.solrano.soft.control.ThemeProcessor;

/**
 * 主题adapter
 * 
 */
public class ThemeAdapter extends BaseBllAdapter {
	BllTheme mBll;
	int mRid;
	ImageProcessor mProcessor;
	int mImgw, mImgh;

	public ThemeAdapter(Context context, BllTheme bll, boolean isHorizontal) {
		super(context, bll);
		mBll = bll;
		Resources res = context.getResources();
		if (isHorizontal) {
			mRid = R.layout.item_theme_h;
			// Horizontal rows use a fixed 155 converted by ViewHelper.getDimension.
			mImgw = (int) ViewHelper.getDimension(mContext, 155);
		} else {
			mRid = R.layout.item_theme_v;
			DisplayMetrics dis = res.getDisplayMetrics();
			// Takes the shorter screen side minus spaceLarge on both sides, so the width is the
			// same in portrait and landscape: 1080x1920 with 16px spacing gives 1080 - 32 = 1048.
			mImgw = Math.min(dis.widthPixels, dis.heightPixels)
					- res.getDimensionPixelSize(R.dimen.spaceLarge) * 2;
		}
		// Keeps a 224:109 ratio with integer division: width 1048 gives 1048*109/224 = 114232/224
		// = 509.
		mImgh = mImgw * 109 / 224;
		// One processor of the computed size is shared by every row's image.
		mProcessor = new ThemeProcessor(mImgw, mImgh);
	}

	@Override
	public int getCount() {
		// Zero rows until a BllTheme is present.
		return mBll == null ? 0 : mBll.myThemes.size();
	}

	@Override
	public Object getItem(int position) {
		return mBll.myThemes.get(position);
	}

	@Override
	public boolean addBll(BllXmlPull xbll) {
		if (!super.addBll(xbll))
			return false;
		BllTheme bll = (BllTheme) xbll;
		if (mBll == null) {
			mBll = bll;
		} else {
			mBll.myThemes.addAll(bll.myThemes);
			// Appends the new page's themes and records its page value; the first loaded object
			// stays the store.
			mBll.mPage = bll.mPage;
		}
		return true;
	}

	@Override
	public View createView(LayoutInflater inflate, int position) {
		View view = inflate.inflate(mRid, null);
		ViewHolder vh = new ViewHolder();
		vh.image = (AsyncImageView) view.findViewById(R.id.item_image);

		vh.titleTv = (TextView) view.findViewById(R.id.item_title);
		vh.summaryTv = (TextView) view.findViewById(R.id.item_summary);
		vh.timeTv = (TextView) view.findViewById(R.id.item_time);
		vh.hotTv = (TextView) view.findViewById(R.id.item_hot);
		vh.image.setDefaultImageResource(R.drawable.ic_theme_default);
		vh.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE,
				ImageView.ScaleType.FIT_XY);
		ViewGroup.LayoutParams vl = vh.image.getLayoutParams();
		// Overrides the layout's own size so every row's image is exactly mImgw by mImgh.
		vl.width = mImgw;
		vl.height = mImgh;
		vh.image.setLayoutParams(vl);
		vh.image.setImageProcessor(mProcessor);

		view.setTag(vh);
		return view;
	}

	@Override
	public void bindView(View convertView, int position) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		Theme theme = mBll.myThemes.get(position);
		vh.image.setUrl(theme.myIcon);
		vh.titleTv.setText(theme.myName);
		vh.summaryTv.setText(theme.myDesc);
		// findViewById returns null when the chosen layout lacks these ids, so time and hot are
		// set only when present.
		if (vh.timeTv != null) {
			vh.timeTv.setText(theme.myTime);
		}
		if (vh.hotTv != null) {
			// cate_hot is a format string that takes the theme's read count.
			vh.hotTv.setText(String.format(mContext.getString(R.string.cate_hot), theme.myRead));
		}
	}

	class ViewHolder {
		AsyncImageView image;
		TextView titleTv, summaryTv, timeTv, hotTv;
	}
}
