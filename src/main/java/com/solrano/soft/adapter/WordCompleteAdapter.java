/*
 * Feeds a search box's drop-down with past search words taken from a Historyword. The adapter
 * displays whatever list mList holds at the moment. On each query, WordFilter builds a new list
 * from the current records, and publishResults swaps it in and notifies the view. The constructor
 * copies the records once, so the drop-down has content before any filtering runs.
 */
package com.solrano.soft.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.solrano.soft.db.Historyword;

import java.util.ArrayList;

/**
 * 搜索框下拉匹配适配器
 * 
 */
public class WordCompleteAdapter extends BaseAdapter implements Filterable {
	// 上下文
	private Context mContext;
	// 原始参数值集合
	private Historyword mWords;
	// 存储历史搜索词语
	private ArrayList<String> mList;
	private LayoutInflater mInflater;
	private WordFilter mFilter;
	private Object mLock;

	public WordCompleteAdapter(Context context,Historyword word) {
		mContext = context;
		mWords = word;
		mInflater = LayoutInflater.from(mContext);
		resetValue();
	}
	
	private void resetValue(){
		// A copy, so later filtering can replace mList without touching the record list itself.
		mList = new ArrayList<String>(mWords.getRecord());
		mLock = new Object();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = null;
		if (convertView == null) {
			// The platform single-line drop-down item has a TextView as its root; black text is
			// set only on creation, and recycled rows keep it.
			convertView = mInflater.inflate(
					android.R.layout.simple_dropdown_item_1line, null);
			tv = (TextView) convertView;
			tv.setTextColor(Color.BLACK);
		} else {
			tv = (TextView) convertView;
		}
		String name = (String)getItem(position);
		tv.setText(name);
		return tv;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new WordFilter();
		}
		return mFilter;
	}

	/**
	 * 自定义Filter
	 * 
	 */
	@SuppressLint("DefaultLocale")
	class WordFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults fresult = new FilterResults();
			ArrayList<String> list = mWords.getRecord();
			if (!TextUtils.isEmpty(constraint)) {
				// Matching is by prefix, ignoring case, in record order: input "ab" keeps records
				// starting with "ab" or "AB".
				String prefix = constraint.toString().toLowerCase().trim();
				// Only the input is trimmed: " ab" matches "abc", but a record " abc" is not
				// matched by "ab".
				int count = list.size();
				// Sized for the worst case, where every record matches.
				ArrayList<String> newValues = new ArrayList<String>(count);
				String word = "";
				for (int i = 0; i < count; i++) {
					word = list.get(i);
					if (word.toLowerCase().startsWith(prefix)) {
						newValues.add(word);
					}
				}
				fresult.values = newValues;
				fresult.count = newValues.size();
			} else {
				// Empty input shows every record, as a copy so the published list is separate from
				// the records.
				synchronized (mLock) {
					fresult.values = new ArrayList<String>(list);
					fresult.count = list.size();
				}
			}
			return fresult;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread, so mList changes only on the thread that reads it for
			// drawing.
			mList = (ArrayList<String>) results.values;
			// A non-empty result redraws the list; an empty one marks the data invalid, which lets
			// the drop-down close.
			if(results.count>0){
				notifyDataSetChanged();
			}else{
				notifyDataSetInvalidated();
			}
		}
	}
}
