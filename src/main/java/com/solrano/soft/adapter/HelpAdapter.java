/*
 * Lists question-and-answer pairs from two parallel string arrays, one row per index, and reuses
 * rows through a holder kept in each view's tag.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnotor.soft.R;

public class HelpAdapter extends BaseAdapter {

	private int count;
	private LayoutInflater mInflater;
	/**
	 * Empty defaults mean a null argument gives zero rows, not a null array.
	 */
	private String[] mTitles = new String[0];
	private String[] mResults = new String[0];

	public HelpAdapter(Context context, String[] title, String[] result) {
		if (title != null) {
			mTitles = title;
		}
		if (result != null) {
			mResults = result;
		}
		// Using the shorter length keeps getView inside both arrays. For example, 5 titles and 3
		// answers show 3 rows, and the last two titles are never shown.
		count = Math.min(mTitles.length, mResults.length);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// Inflation and findViewById run only for new rows, and recycled rows reuse the holder's
		// two views.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_help_list, null);
			viewHolder.questionTv = (TextView) convertView
					.findViewById(R.id.item_q);
			viewHolder.answerTv = (TextView) convertView
					.findViewById(R.id.item_a);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.questionTv.setText(mTitles[position]);
		viewHolder.answerTv.setText(mResults[position]);
		return convertView;
	}
	class ViewHolder {
		TextView questionTv;
		TextView answerTv;
	}
}
