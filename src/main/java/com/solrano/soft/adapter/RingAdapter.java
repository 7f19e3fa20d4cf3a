/*
 * Lists the ringtones of a BllRing, with a play/stop icon, a download button and a playback
 * progress bar. The adapter registers as the Player singleton's state listener, and every player
 * callback redraws the list. bindView then asks Player whether each ring's id is in state 1 and,
 * if so, shows a progress bar handed to Player instead of the play count. Tapping the icon plays a
 * finished download from RecodeInfo.myRecodeMap, or streams myUrl when there is no usable record.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.RecodeInfo;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.soft.bean.Ring;
import com.solrano.soft.bll.BllRing;
import com.solrano.soft.control.AppLogicControl;
import com.solrano.soft.control.Player;
import com.solrano.soft.utils.ViewUtil;

public class RingAdapter extends BaseBllAdapter implements Player.OnPlayerStateChange {

	BllRing mBll;

	public RingAdapter(Context context, BllRing bll) {
		super(context, bll);
		mBll = bll;
		Player.getInstance().setStateListener(this);
	}

	@Override
	public int getCount() {
		return mBll == null ? 0 : mBll.myRings.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not a Ring; click handlers read the Ring from view tags instead.
		return position;
	}

	/**
	 * Same merge as the other paged adapters: the first accepted Bll is kept, and later ones
	 * append their rings and pass on their mPage.
	 */
	@Override
	public boolean addBll(BllXmlPull xbll) {
		if (!super.addBll(xbll))
			return false;
		BllRing bll = (BllRing) xbll;
		if (mBll == null) {
			mBll = bll;
		} else {
			mBll.myRings.addAll(bll.myRings);
			mBll.mPage = bll.mPage;
		}
		return true;
	}

	/**
	 * One listener is shared by every row's icon. The Ring comes from the tag set in bindView, and
	 * a view not yet bound has no tag and is ignored. State 1 for this id means the ring is
	 * currently playing, so a tap stops it.
	 */
	View.OnClickListener mediumClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Ring ring = (Ring) v.getTag();
			if (ring == null)
				return;
			if (Player.getInstance().getCurState(ring.myId) == 1) {
				Player.getInstance().stop();
				notifyDataSetChanged();
			} else {
				// play the downloaded file when available, otherwise stream the URL
				FileSeed fs = RecodeInfo.myRecodeMap.get(String.valueOf(FileSeed.FileType.RING
						.getNameValue()) + ring.myId);
				// No download record, or a stopped or failed one, streams from myUrl. A finished
				// download plays the local file. Any other state starts nothing.
				if (fs == null || fs.isState(FileSeed.DOWNLOAD_STOP)
						|| fs.isState(FileSeed.DOWNLOAD_ERROR)) {
					Player.getInstance().play(ring.myId, ring.myUrl);
				} else if (fs.isLoadFinish()) {
					Player.getInstance().play(ring.myId, fs.getAbsolutePath());
				}
				// The refresh re-runs bindView from the Player state; the direct icon change makes
				// the tapped view show stop before that happens.
				notifyDataSetChanged();
				((AsyncImageView)v).setDefaultImageResource(R.drawable.btn_stop);
			}
		}
	};

	@Override
	public View createView(LayoutInflater inflate, int position) {
		View view = inflate.inflate(R.layout.item_ring_entry, null);
		ViewHolder vh = new ViewHolder();
		vh.image = (AsyncImageView) view.findViewById(R.id.item_image);
		vh.btn = (Button) view.findViewById(R.id.item_down);
		vh.progress = (ProgressBar) view.findViewById(R.id.item_progress);
		vh.titleTv = (TextView) view.findViewById(R.id.item_title);
		vh.summaryTv = (TextView) view.findViewById(R.id.item_summary);
		vh.timeTv = (TextView) view.findViewById(R.id.item_time);
		vh.sizeTv = (TextView) view.findViewById(R.id.item_size);

		vh.btn.setOnClickListener(ViewUtil.downClickListener);
		
		vh.image.setDefaultImageResource(R.drawable.btn_play);
		// Taps anywhere in the download area are forwarded to the button, so
		// ViewUtil.downClickListener handles them.
		view.findViewById(R.id.item_layout_down).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						vh.btn.performClick();
					}
				});
		
		vh.image.setOnClickListener(mediumClick);
		view.setTag(vh);
		return view;
	}

	@Override
	public void bindView(View convertView, int position) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		Ring ring = mBll.myRings.get(position);

		// The button state is derived from the download record of this ring's id.
		AppLogicControl.getInstance().setButtonState(vh.btn,
				FileSeed.FileType.RING, String.valueOf(ring.myId));

		vh.image.setTag(ring);
		// Only the playing ring shows a bar; the bar is reset to 0 and handed to Player so that
		// progress lands in this row.
		if (Player.getInstance().getCurState(ring.myId) == 1) {
			vh.timeTv.setVisibility(View.GONE);
			vh.progress.setVisibility(View.VISIBLE);
			vh.progress.setIndeterminate(false);
			vh.progress.setSecondaryProgress(0);
			vh.progress.setProgress(0);
			Player.getInstance().setProgressView(vh.progress);
			vh.image.setDefaultImageResource(R.drawable.btn_stop);
		} else {
			vh.progress.setVisibility(View.GONE);
			vh.timeTv.setVisibility(View.VISIBLE);
			
			// A recycled row that still holds Player's progress view now shows a ring that is not
			// playing, so Player's reference is dropped.
			if (vh.progress == Player.getInstance().getFreshView()) {
				Player.getInstance().setProgressView(null);
			}
			vh.image.setDefaultImageResource(R.drawable.btn_play);
			vh.timeTv.setText(String.format(
					mContext.getString(R.string.item_count),
					ring.myCount));
		}
		// An empty or null myExt gives a blank summary rather than the format string with nothing
		// in it.
		if (TextUtils.isEmpty(ring.myExt))
			vh.summaryTv.setText("");
		else
			vh.summaryTv.setText(String.format(
					mContext.getString(R.string.item_ext), ring.myExt));
		vh.titleTv.setText(ring.myName);
		vh.sizeTv.setText(ring.mySize);
		// The button is tagged with the Ring, just as the icon is tagged for mediumClick.
		vh.btn.setTag(ring);
	}

	class ViewHolder {
		AsyncImageView image;
		Button btn;
		ProgressBar progress;
		TextView titleTv;
		TextView summaryTv;
		TextView timeTv;
		TextView sizeTv;
	}

	/**
	 * All four player callbacks just redraw, so bindView picks up the new state.
	 */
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
	public void onPreper() {
		notifyDataSetChanged();
	}
}
