/*
 * Lists the entries of a BllPrettify as rows of icon plus name, and grows as later pages arrive
 * through addBll. Every icon view shares one DefaultImageProcessor of size pf_wthum by pf_hthum
 * with a white fill. Rows are inflated once with a ViewHolder in their tag, and bindView reads
 * mBll.myPrettifys by position.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.image.DefaultImageProcessor;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.soft.bean.Prettify;
import com.solrano.soft.bll.BllPrettify;

public class PrettifyAdapter extends BaseBllAdapter {

	BllPrettify mBll;
	ImageProcessor mProcessor;
	/**
	 * Thumbnail sizes in pixels, used only to build mProcessor.
	 */
	int w,h;
	
	public PrettifyAdapter(Context context, BllPrettify bll) {
		super(context, bll);
		mBll = bll;
		w = context.getResources().getDimensionPixelSize(R.dimen.pf_wthum);
		h = context.getResources().getDimensionPixelSize(R.dimen.pf_hthum);
		mProcessor = new DefaultImageProcessor(w, h, Color.WHITE);
	}

	@Override
	public int getCount() {
		return mBll == null ? 0 : mBll.myPrettifys.size();
	}

	@Override
	public Object getItem(int position) {
		return mBll.myPrettifys.get(position);
	}

	/**
	 * When the base class rejects the Bll, nothing is merged. The first accepted Bll becomes mBll.
	 * Later ones append their entries into it and hand over their mPage, so the page always
	 * reflects the most recent load. Appending mutates the first Bll object itself.
	 */
	@Override
	public boolean addBll(BllXmlPull xbll) {
		if (!super.addBll(xbll))
			return false;
		BllPrettify bll = (BllPrettify) xbll;
		if (mBll == null) {
			mBll = bll;
		} else {
			mBll.myPrettifys.addAll(bll.myPrettifys);
			mBll.mPage = bll.mPage;
		}
		return true;
	}
	
	@Override
	public View createView(LayoutInflater inflate, int position) {
		// The ViewHolder is stored as the tag so that bindView can reach the child views without
		// findViewById.
		View view = inflate.inflate(R.layout.item_prettify_list, null);
		ViewHolder vh = new ViewHolder();
		vh.iv = (AsyncImageView) view.findViewById(R.id.item_image);
		vh.textTv = (TextView) view.findViewById(R.id.item_text);
		
		vh.iv.setDefaultImageResource(R.drawable.ic_paper_default);
		
		vh.iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.FIT_XY);
		vh.iv.setBackgroundColor(Color.WHITE);
		vh.iv.setImageProcessor(mProcessor);
		view.setTag(vh);
		return view;
	}

	@Override
	public void bindView(View convertView, int position) {
		// The tag used here exists only on views made by createView; the position indexes
		// myPrettifys directly.
		Prettify pf = mBll.myPrettifys.get(position);
		ViewHolder vh = (ViewHolder) convertView.getTag();
		vh.iv.setUrl(pf.myIconUrl);
		vh.textTv.setText(pf.myName);
	}
	
	class ViewHolder {
		AsyncImageView iv;
		TextView textTv;
	}
}
