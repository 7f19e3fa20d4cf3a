/*
 * Lists software entries from a BllSoftware as update-check rows. Each row shows the icon, name,
 * offered version and language, the installed version from AppInstallManager, the size, a pay
 * marker, and a download button whose state AppLogicControl sets. Later pages merge through
 * addBll. getPage reports the held Bll's page once it has data.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.download.FileSeed;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.control.AppLogicControl;
import com.solrano.soft.utils.AppInstallManager;
import com.solrano.soft.utils.ViewUtil;

public class SoftCheckAdapter extends BaseBllAdapter {

	BllSoftware mBll;

	public SoftCheckAdapter(Context context, BllSoftware bll) {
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
		View view = inflate.inflate(R.layout.item_soft_check, null);
		ViewHolder vh = new ViewHolder();
		vh.image = (AsyncImageView) view.findViewById(R.id.item_image);
		vh.downBtn = (Button) view.findViewById(R.id.item_button);
		vh.versionTv = (TextView) view.findViewById(R.id.item_version);
		vh.titleTv = (TextView) view.findViewById(R.id.item_title);
		vh.sumTv = (TextView) view.findViewById(R.id.item_text);
		vh.languageTv = (TextView) view.findViewById(R.id.item_language);
		vh.sizeTv = (TextView) view.findViewById(R.id.item_size);
		vh.pay = view.findViewById(R.id.item_pay);
		
		vh.image.setDefaultImageResource(R.drawable.ic_app_default);

		vh.downBtn.setOnClickListener(ViewUtil.downClickListener);
		
		// Taps on the download area are forwarded to the button so that the shared ViewUtil
		// listener handles them.
		view.findViewById(R.id.item_layout_down).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						vh.downBtn.performClick();
					}
				});
		
		view.setTag(vh);
		return view;
	}

	@Override
	public void bindView(View convertView, int position) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		Software sw = mBll.mySofts.get(position);
		
		// The id from ViewUtil.getSoftId keys the download state. The fourth argument is "update"
		// only when sw.isEnabled() is false.
		String id = ViewUtil.getSoftId(sw);
		AppLogicControl.getInstance().setButtonState(vh.downBtn,
				FileSeed.FileType.SOFT, id, sw.isEnabled() ? "" : "update");
		
		vh.versionTv.setText(String.format(
				mContext.getString(R.string.check_up), sw.mVersion, sw.mLauguage));
		
		// The installed version is looked up by package on every bind, so it follows installs
		// without reloading the data.
		String version = AppInstallManager.getInstance().getInstanceVersion(sw.mPackage);
		vh.sumTv.setText(String.format(mContext.getString(R.string.check_cu), version));
		// The pay marker is shown only for mPayType 3; any other value hides it.
		vh.pay.setVisibility(sw.mPayType == 3 ?
				View.VISIBLE : View.GONE);
		vh.image.setUrl(sw.mIconUrl);
		vh.sizeTv.setText(sw.mSize);
		vh.titleTv.setText(sw.mName);
		vh.downBtn.setTag(sw);
	}

	@Override
	public CPage getPage() {
		// With no Bll or an empty one, the base class decides the page; otherwise the page of the
		// latest merged load is used.
		return mBll == null || mBll.isEmpty() ? super.getPage() : mBll.mPage;
	}

	class ViewHolder {
		AsyncImageView image;
		Button downBtn;
		TextView versionTv;
		TextView titleTv;
		TextView sumTv;
		TextView languageTv;
		TextView sizeTv;
		View pay;
	}

	@Override
	public boolean addBll(BllXmlPull xbll) {
		if (!super.addBll(xbll))
			return false;
		BllSoftware bll = (BllSoftware) xbll;
		// An empty held Bll is replaced rather than appended to. For example, 20 held entries plus
		// 20 on page 2 become 40 entries carrying page 2's mPage.
		if (mBll == null || mBll.isEmpty()) {
			mBll = bll;
		} else {
			mBll.mySofts.addAll(bll.mySofts);
			mBll.mPage = bll.mPage;
		}
		return true;
	}
}
