/*
 * Shows a single-column list of software with an icon, name, load count, an HTML-formatted
 * description, a pay marker and a download button. Download state is keyed by the package name, or
 * by the numeric id when the package is empty. The button's tag holds the row's image view, and
 * bindView puts the Software on that image, so the shared click listener reaches the item in two
 * steps. addBll merges later pages into the current bll.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.download.FileSeed;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.control.AppLogicControl;
import com.solrano.soft.utils.ViewUtil;

public class SoftSingleAdapter extends BaseBllAdapter {
    BllSoftware mBll;

    public SoftSingleAdapter(Context context, BllSoftware bll) {
	super(context, bll);
	mBll = bll;
    }

    @Override
    public int getCount() {
	return mBll == null ? 0 : mBll.mySofts.size();
    }

    @Override
    public Object getItem(int position) {
	return mBll.mySofts.get(position);
    }

    @Override
    public View createView(LayoutInflater inflate, int position) {
	ViewHolder vh = new ViewHolder();
	View convertView = inflate.inflate(R.layout.item_soft_detail, null);
	vh.image = (AsyncImageView) convertView.findViewById(R.id.item_image);
	vh.titleTv = (TextView) convertView.findViewById(R.id.item_title);
	vh.countTv = (TextView) convertView.findViewById(R.id.item_loadcount);
	vh.infoTv = (TextView) convertView.findViewById(R.id.item_info);
	vh.downBtn = (Button) convertView.findViewById(R.id.item_down);
	vh.pay = convertView.findViewById(R.id.item_pay);
	vh.image.setDefaultImageResource(R.drawable.ic_app_default);
	vh.downBtn.setOnClickListener(ViewUtil.downClickListener);
	// The tag is the image view, not the Software; the current item is found through the image's
	// own tag set in bindView.
	vh.downBtn.setTag(vh.image);
	convertView.setTag(vh);
	return convertView;
    }

    @Override
    public void bindView(View convertView, int position) {
	Software sw = mBll.mySofts.get(position);
	ViewHolder vh = (ViewHolder) convertView.getTag();
	String id = sw.mPackage;
	// An empty package name falls back to the numeric id as the download key.
	if (TextUtils.isEmpty(id))
	    id = String.valueOf(sw.mId);
	// The two-argument form is used here, with no "update" marker for disabled software.
	AppLogicControl.getInstance().setButtonState(vh.downBtn,
		FileSeed.FileType.SOFT, id);

	vh.pay.setVisibility(sw.mPayType == 3 ? View.VISIBLE : View.GONE);
	vh.image.setUrl(sw.mIconUrl);
	vh.titleTv.setText(sw.mName);
	vh.countTv.setText(String.valueOf(sw.mLoadCount));
	// The description is parsed as HTML, so markup in mDesc is rendered rather than shown as text.
	vh.infoTv.setText(Html.fromHtml(sw.mDesc));
	// Rebinding a recycled row replaces this tag, keeping the button's click tied to the current
	// item.
	vh.image.setTag(sw);
    }

    @Override
    public boolean addBll(BllXmlPull xbll) {
	if (!super.addBll(xbll))
	    return false;
	BllSoftware bll = (BllSoftware) xbll;
	// An empty current bll is replaced; otherwise items are appended and the page moves to the
	// newest one.
	if (mBll == null || mBll.isEmpty())
	    mBll = bll;
	else {
	    mBll.mySofts.addAll(bll.mySofts);
	    mBll.mPage = bll.mPage;
	}
	return true;
    }

    class ViewHolder {
	AsyncImageView image;
	TextView titleTv;
	TextView countTv;
	TextView infoTv;
	Button downBtn;
	View pay;
    }

}
