/*
 * Lists the download records of one file type in two expandable groups. Group 0 holds unfinished
 * downloads with live progress, and group 1 holds finished ones. Records come from the
 * DownloadManager slot for that type. For ring files the adapter registers as the player's state
 * listener, refreshes on every player event, and uses each row's icon as a play/stop toggle.
 * Recycled child views can move between groups, so every bind resets what the other group changed.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.FileSeed.FileType;
import com.solrano.base.download.RecodeInfo;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.base.utils.UConvert;
import com.solrano.soft.control.AppLogicControl;
import com.solrano.soft.control.Player;
import com.solrano.soft.utils.AppInstallManager;
import com.solrano.soft.utils.ViewUtil;

public class ExpandAdapter extends BaseExpandableListAdapter implements Player.OnPlayerStateChange {
	Context mContext;
	RecodeInfo mInfos;
	LayoutInflater mInflater;
	FileType mFileType;

	public ExpandAdapter(Context context, FileType filetype) {
		mFileType = filetype;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// The record array is indexed by the type's value, and this lookup happens once, so mInfos
		// is fixed for the adapter's life.
		mInfos = DownloadManager.getInstance().mRecodeInfo[filetype.getTypeValue()];
		if(mFileType == FileType.RING)
			Player.getInstance().setStateListener(this);
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts are read live, so notifyDataSetChanged picks up records that were added or moved.
		return groupPosition == 0 ? mInfos.getDealingCount() : mInfos.getFinishCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_group, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.item_title);
		if (groupPosition == 0) { // Dealing
			((TextView) convertView.findViewById(R.id.item_summary)).setText(String.format("(%d)",
					mInfos.getDealingCount()));
			tv.setText(R.string.item_loading);
		} else {
			((TextView) convertView.findViewById(R.id.item_summary)).setText(String.format("(%d)",
					mInfos.getFinishCount()));
			tv.setText(R.string.item_loaded);
		}
		// The arrow points down while the group is expanded and right while it is collapsed.
		tv.setCompoundDrawablesWithIntrinsicBounds(isExpanded ? R.drawable.ic_arrow_d : R.drawable.ic_arrow_r, 0, 0, 0);
		return convertView;
	}

	View.OnClickListener mDelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Needs a FileSeed in the clicked view's tag, and a view without one does nothing.
			FileSeed fs = (FileSeed) v.getTag();
			if (fs != null)
				DownloadManager.getInstance().deleteFileDialog(mContext, fs);
		}
	};
	
	View.OnClickListener mediumClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			FileSeed fs = (FileSeed)v.getTag();
			if(fs != null){
				// The reference id converted to int serves as the player id. getChildView uses the
				// same conversion to pick the icon, so the two must stay in step.
				int id = UConvert.toInt(fs.myReferenceId);
				int state = Player.getInstance().getCurState(id);
				// state 1: this item is currently playing
				if(state == 1){
					Player.getInstance().stop();
					// Stopping and then refreshing redraws every icon from the player state. A
					// finished file plays from its local path, and its icon is switched to stop at
					// once. An unfinished one streams from its URL, and its icon changes on the
					// player's next callback.
					notifyDataSetChanged();
				}else{
					if(fs.isLoadFinish()){
						((AsyncImageView)v).setDefaultImageResource(R.drawable.btn_stop);
						Player.getInstance().play(id, fs.getAbsolutePath());
					}else
						Player.getInstance().play(id, fs.getURL());
				}
			}
		}
	};
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_ring_entry, null);
			vh = new ViewHolder();
			vh.image = (AsyncImageView) convertView.findViewById(R.id.item_image);
			vh.titleTv = (TextView) convertView.findViewById(R.id.item_title);
			vh.summaryTv = (TextView) convertView.findViewById(R.id.item_summary);
			vh.sizeTv = (TextView) convertView.findViewById(R.id.item_size);
			vh.btn = (Button) convertView.findViewById(R.id.item_down);
			vh.progres = (ProgressBar) convertView.findViewById(R.id.item_progress);

			convertView.findViewById(R.id.item_time).setVisibility(View.GONE);
			final Button btn = vh.btn;
			// The whole download area forwards its click to the button, so it triggers whatever
			// listener the button has at that time.
			convertView.findViewById(R.id.item_layout_down).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btn.performClick();
				}
			});
			vh.progres.setMax(100);
			vh.image.setDefaultImageResource(R.drawable.ic_app_default);
			// mediumClick is attached once at creation, but it reads the FileSeed that each bind
			// stores on the image.
			if(mFileType == FileType.RING)
				vh.image.setOnClickListener(mediumClick);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		FileSeed fs;
		if (groupPosition == 0) {
			// Group 0 registers the progress bar and size text with AppLogicControl for live
			// updates. Group 1 unregisters them, so a view recycled from group 0 stops receiving
			// those updates.
			fs = mInfos.NotFinishGet(childPosition);
			vh.progres.setVisibility(View.VISIBLE);
			// The background is reset because group 1 sets it to green and the view may be reused.
			vh.btn.setBackgroundResource(R.drawable.btn_default);
			AppLogicControl.getInstance().setFreshProgress(vh.progres, fs);
			AppLogicControl.getInstance().setFreshText(vh.sizeTv, fs);
			AppLogicControl.getInstance().setButtonState(vh.btn, fs, fs.getKey());
		} else {
			fs = mInfos.FinishGet(childPosition);
			vh.progres.setVisibility(View.GONE);
			AppLogicControl.getInstance().removeFreshProgress(vh.progres);
			AppLogicControl.getInstance().removeFreshText(vh.sizeTv);
			vh.sizeTv.setText(ViewUtil.byteToStr(fs.getFileSize()));
			vh.btn.setBackgroundResource(R.drawable.btn_green);
			// Any type other than SOFT gets the ring text. For SOFT, an installed app gets the
			// soft-finished text and an uninstalled one gets the install text.
			int rid = R.string.state_finish_ring;
			if(mFileType == FileType.SOFT){
				if(AppInstallManager.getInstance().isInstalled(fs.myReferenceId)){
					rid = R.string.state_finish_soft;
				}else{
					rid = R.string.item_install;
				}
			}
			vh.btn.setText(rid);
		}
		if(mFileType == FileType.SOFT){
			if(!TextUtils.isEmpty(fs.myIcon))
				vh.image.setUrl(fs.myIcon,1);
			else
				vh.image.setImageResource(R.drawable.app_logo);
		}else{
			// Player state 0 shows the play icon, and any other state shows stop.
			int state = Player.getInstance().getCurState(UConvert.toInt(fs.myReferenceId));
			// state 0: not playing
			if(state == 0)
				vh.image.setDefaultImageResource(R.drawable.btn_play);
			else
				vh.image.setDefaultImageResource(R.drawable.btn_stop);
			vh.image.setTag(fs);
		}
		// The listener and tag are set on every bind, so the button acts on the record now shown
		// in this row.
		vh.btn.setOnClickListener(ViewUtil.downClickListener);
		vh.summaryTv.setText(fs.mySummary);
		vh.titleTv.setText(fs.getTitle());
		vh.btn.setTag(fs);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class ViewHolder {
		AsyncImageView image;
		TextView titleTv, summaryTv, sizeTv;
		Button btn;
		ProgressBar progres;
	}
	
	/**
	 * Toggles a TextView between its normal state and a delete button. Non-empty text is cleared
	 * and mDelClick is attached, and that listener then relies on the view's existing FileSeed
	 * tag. Empty text, or a view that is not a TextView, refreshes the list instead, and the
	 * refresh rebinds rows to their normal state.
	 */
	public void changeToDel(View v){
		if(v != null && v instanceof TextView){
			TextView tv = (TextView)v;
			if(TextUtils.isEmpty(tv.getText())){
				this.notifyDataSetChanged();
			}else{
				tv.setText("");
				tv.setBackgroundResource(R.drawable.item_account_del);
				tv.setOnClickListener(mDelClick);
			}
		}else
			this.notifyDataSetChanged();
	}

	@Override
	public void onCompletion() {
		notifyDataSetChanged();
	}

	@Override
	public void onError() {
		notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		notifyDataSetChanged();
	}
	
	@Override
	public void onPreper(){
		notifyDataSetChanged();
	}
}
