/*
 * Shows the replies of a BllReply as rows with floor, nickname, version, message, time and rating,
 * and merges later pages through addBll. Rows are inflated once with a ViewHolder in their tag.
 * Message text goes through FaceSelectView.transFaceStr before it is shown.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.soft.bean.Reply;
import com.solrano.soft.bll.BllReply;
import com.solrano.soft.view.FaceSelectView;

public class ReplyAdapter extends BaseBllAdapter {

	BllReply mBll;
	
	public ReplyAdapter(Context context, BllReply bll) {
		super(context, bll);
		this.mBll = bll;
	}

	@Override
	public int getCount() {
		return mBll == null ? 0 : mBll.myReplys.size();
	}

	@Override
	public Object getItem(int position) {
		return mBll.myReplys.get(position);
	}

	/**
	 * A null or empty held Bll is replaced outright by the new one. Otherwise only myReplys is
	 * appended, and the held Bll's other fields stay as they were. When the base class rejects the
	 * Bll, nothing changes.
	 */
	@Override
	public boolean addBll(BllXmlPull xbll) {
		if (!super.addBll(xbll))
			return false;
		BllReply bll = (BllReply) xbll;
		if (mBll == null || mBll.isEmpty()) {
			mBll = bll;
		} else {
			mBll.myReplys.addAll(bll.myReplys);
		}
		return true;
	}
	
	@Override
	public View createView(LayoutInflater inflate, int position) {
		View view = inflate.inflate(R.layout.item_soft_rly, null);
		ViewHolder vh = new ViewHolder();
		vh.floorTv = (TextView) view.findViewById(R.id.item_floor);
		vh.userTv = (TextView) view.findViewById(R.id.item_user);
		vh.versionTv = (TextView) view.findViewById(R.id.item_version);
		vh.msgTv = (TextView) view.findViewById(R.id.item_msg);
		vh.timeTv = (TextView) view.findViewById(R.id.item_time);
		vh.rating = (RatingBar) view.findViewById(R.id.item_score);
		view.setTag(vh);
		return view;
	}

	@Override
	public void bindView(View convertView, int position) {
		Reply rly = mBll.myReplys.get(position);
		ViewHolder vh = (ViewHolder) convertView.getTag();
		// The detail_rly_floor string must contain a format specifier that takes rly.floor.
		vh.floorTv.setText(String.format(mContext.getString(R.string.detail_rly_floor), rly.floor));
		vh.userTv.setText(rly.userNick);
		vh.versionTv.setText(rly.rVersion);
		// The reply content is converted by transFaceStr before it is set, rather than shown as
		// raw text.
		vh.msgTv.setText(FaceSelectView.transFaceStr(rly.content));
		vh.timeTv.setText(rly.rTime);
		vh.rating.setRating(rly.score);
	}
	
	class ViewHolder {
		TextView floorTv;
		TextView userTv;
		TextView versionTv;
		TextView msgTv;
		TextView timeTv;
		RatingBar rating;
	}
}
