/*
 * Shows one row per software item from a BllSoftware result. Each row has a download button, a
 * rating or a count/time line, and either download progress or version text. createView builds a
 * row once and keeps its ViewHolder in the view tag, doAfterCreateView adjusts it for the sort
 * type, and bindView fills it for a position. The constructor registers the adapter with
 * DownloadManager, so wait, start, pause and success events redraw the whole list. addBll merges
 * later pages into the same backing list.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.RecodeInfo;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.control.AppLogicControl;
import com.solrano.soft.utils.ViewUtil;

/**
 * 下载列表
 * 
 *
 */
public class SoftInfoAdapter extends BaseBllAdapter implements
	DownloadManager.OnTaskStateChangeListener {
    /**
     * A value of 1 shows the load count and 2 shows the time in place of the rating bar; any other
     * value keeps the rating.
     */
    int mSortType = 0;
    BllSoftware mBll;

    public SoftInfoAdapter(Context context, BllSoftware bll) {
	this(context, bll, 0);
    }

    public SoftInfoAdapter(Context context, BllSoftware bll, int sortType) {
	super(context, bll);
	this.mBll = bll;
	this.mSortType = sortType;
	// After registration, download task state changes call back into this adapter, which redraws
	// through notifyDataSetChanged.
	DownloadManager.getInstance().regesterTaskListener(this);
    }

    @Override
    public int getCount() {
	// A null bll yields zero rows, but getItem and bindView still read mBll directly.
	return (mBll == null ? 0 : mBll.mySofts.size());
    }

    @Override
    public Object getItem(int position) {
	return mBll.mySofts.get(position);
    }

    @Override
    public View createView(LayoutInflater inflate, int position) {
	View view = inflate.inflate(R.layout.item_soft_info, null);
	ViewHolder vh = new ViewHolder();
	vh.image = (AsyncImageView) view.findViewById(R.id.item_image);
	vh.downBtn = (Button) view.findViewById(R.id.item_button);
	vh.rating = (RatingBar) view.findViewById(R.id.item_rating);
	vh.titleTv = (TextView) view.findViewById(R.id.item_title);
	vh.sumTv = (TextView) view.findViewById(R.id.item_text);
	vh.languageTv = (TextView) view.findViewById(R.id.item_language);
	vh.sizeTv = (TextView) view.findViewById(R.id.item_size);
	vh.countTv = (TextView) view.findViewById(R.id.item_count);
	vh.progress = (ProgressBar) view.findViewById(R.id.item_progress);
	vh.pay = view.findViewById(R.id.item_pay);
	vh.image.setDefaultImageResource(R.drawable.ic_app_default);
	vh.downBtn.setOnClickListener(ViewUtil.downClickListener);
	// Clicks anywhere in the down area are forwarded to the button, so ViewUtil.downClickListener
	// handles both.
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
    protected void doAfterCreateView(View convertView, int position) {
	super.doAfterCreateView(convertView, position);
	// Sort types 1 and 2 hide the rating and show countTv, which bindView then fills with the
	// count or time text.
	if (mSortType == 1 || mSortType == 2) {
	    ViewHolder vh = (ViewHolder) convertView.getTag();
	    vh.rating.setVisibility(View.GONE);
	    vh.countTv.setVisibility(View.VISIBLE);
	}
    }

    @Override
    public void bindView(View convertView, int position) {
	ViewHolder vh = (ViewHolder) convertView.getTag();
	Software sw = mBll.mySofts.get(position);
	String id = ViewUtil.getSoftId(sw);
	// Button state is keyed by the soft id; a software that is not enabled passes "update" as the
	// extra argument, otherwise an empty string is passed.
	AppLogicControl.getInstance().setButtonState(vh.downBtn,
		FileSeed.FileType.SOFT, id, sw.isEnabled() ? "" : "update");
	if (mSortType == 1)
	    vh.countTv.setText(String.format(
		    mContext.getString(R.string.item_count), sw.mLoadCount));
	else if (mSortType == 2)
	    vh.countTv.setText(String.format(
		    mContext.getString(R.string.item_time), sw.mTime));

	// The pay marker shows only when mPayType is exactly 3.
	vh.pay.setVisibility(sw.mPayType == 3 ? View.VISIBLE : View.GONE);

	// An empty language or "中文" leaves the label blank; any other language is shown as is.
	if (TextUtils.isEmpty(sw.mLauguage) || sw.mLauguage.equals("中文"))
	    vh.languageTv.setText("");
	else
	    vh.languageTv.setText(sw.mLauguage);
	vh.image.setUrl(sw.mIconUrl);
	vh.rating.setRating(sw.mScore);
	vh.sizeTv.setText(sw.mSize);
	vh.titleTv.setText(sw.mName);
	vh.downBtn.setTag(sw);
	// The record map key is SOFT's name value with the id appended directly, with no separator.
	FileSeed fs = RecodeInfo.myRecodeMap.get(String.valueOf(FileSeed.FileType.SOFT.getNameValue())
		+ id);
	// While a record exists and is unfinished, the progress bar takes the place of the version
	// text; a finished or missing record shows the version.
	if (fs != null && !fs.isLoadFinish()) {
	    vh.progress.setVisibility(View.VISIBLE);
	    vh.sumTv.setVisibility(View.GONE);
	    // Nothing loaded yet while waiting gives an indeterminate bar, since there is no fraction to
	    // draw.
	    if (fs.getLoadedSize() == 0 && fs.isState(FileSeed.DOWNLOAD_WAITING)) {
		vh.progress.setIndeterminate(true);
	    } else {
		vh.progress.setIndeterminate(false);
		AppLogicControl.getInstance()
			.setFreshProgress(vh.progress, fs);
	    }
	} else {
	    vh.sumTv.setVisibility(View.VISIBLE);
	    vh.progress.setVisibility(View.GONE);
	    vh.sumTv.setText(String.format(
		    mContext.getString(R.string.item_version), sw.mVersion));
	}
    }

    @Override
    public CPage getPage() {
	// The bll's page is used only when it holds data; otherwise the base class page is returned.
	return (mBll == null || mBll.isEmpty()) ? super.getPage() : mBll.mPage;
    }

    @Override
    public boolean addBll(BllXmlPull xbll) {
	if (!super.addBll(xbll))
	    return false;
	BllSoftware bll = (BllSoftware) xbll;
	// An empty current bll is replaced outright; otherwise the new items are appended and the page
	// is moved to the newest one, so getPage reports the latest page.
	if (mBll == null || mBll.isEmpty())
	    mBll = bll;
	else {
	    mBll.mySofts.addAll(bll.mySofts);
	    mBll.mPage = bll.mPage;
	}
	return true;
    }

    @Override
    public void onTaskWait(FileSeed fs) {
	notifyDataSetChanged();
    }

    @Override
    public void onTaskStart(FileSeed fs) {
	notifyDataSetChanged();
    }

    @Override
    public void onTaskInfoUpdate(FileSeed fs) {

    }

    @Override
    public void onTaskPasue(FileSeed fs) {
	notifyDataSetChanged();
    }

    @Override
    public void onTaskSuc(FileSeed fs) {
	notifyDataSetChanged();
    }

    class ViewHolder {
	AsyncImageView image;
	Button downBtn;
	RatingBar rating;
	TextView titleTv;
	TextView sumTv;
	TextView languageTv;
	TextView sizeTv;
	TextView countTv;
	ProgressBar progress;
	View pay;
    }

}
