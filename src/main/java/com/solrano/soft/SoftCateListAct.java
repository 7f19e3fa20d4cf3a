/*
 * Extends the software list screen with a sliding category menu and an optional subcategory
 * picker. The menu lists the top-level categories for myPid behind an added "all" entry; picking
 * one sets myCid, drops cached list adapters and reloads the list. CateTask serves both lookups: a
 * type below 3 loads the top-level list, and any other value loads that category id's
 * subcategories. Loaded subcategories enable the title button, which opens a picker dialog. While
 * subcategories are loaded, the highlighted menu entry is their parent rather than myCid.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.window.SimpleDialog;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.adapter.BaseBllAdapter;
import com.solrano.soft.bean.CateItem;
import com.solrano.soft.bll.BllCate;
import com.solrano.soft.view.SlideView;

import java.util.ArrayList;

public class SoftCateListAct extends SoftListAct {
	ListView mListMenu;
	View mSubView;
	BllCate mSubCate;
	SlideView mSlideView;

	@Override
	protected void createView() {
		super.createView();
		mSlideView = (SlideView) findViewById(R.id.layout_cate);
		mListMenu = (ListView) findViewById(R.id.listmenu);
		mSubView = findViewById(R.id.title_search);
		mListMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				CateItem item = (CateItem)parent.getItemAtPosition(position);
				// Compared against the highlighted top category, so tapping the one already
				// selected does nothing, even while one of its subcategories is active.
				if(getFirstCateId()!=item.classId){
					myCid = item.classId;
					mSubView.setVisibility(View.INVISIBLE);
					setListTitle(myPid - 1, item.className);
					mListMenu.invalidateViews();
					resetData();
					mSubCate = null;
					mSlideView.hideMenu(true);
					changeAdapter(mMenu.getCurrentPos(), true);
					// Id 0 is the added "all" entry, which has no subcategories to fetch.
					if(myCid!=0){
						new CateTask(SoftCateListAct.this, myCid).exec();
					}
				}
			}
		});
		mSubView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on mSubCate, which is set right before this button is made visible and
				// cleared when it is hidden.
				String[] items=new String[mSubCate.myCates.size()];
				int curIndex=cate2Arrays(mSubCate.myCates, items);
				new SimpleDialog(SoftCateListAct.this)
				.setTABState(false, false)
				.setItems(items,new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Guards against a stale position; picking the category already shown is
						// ignored.
						if(mSubCate!=null&&mSubCate.myCates.size()>position){
							int cateId=mSubCate.myCates.get(position).classId;
							if(cateId!=myCid){
								myCid=cateId;
								resetData();
								changeAdapter(mMenu.getCurrentPos(), true);
							}
						}
					}
				}, curIndex)
				.show();
			}
		});
		showHitIfNeed();
	}
	
	@Override
	protected void firstLaunch() {
		super.firstLaunch();
		mSlideView.showMenu(true);
	}
	
	/**
	 * Fills items with category names in order and returns the index of myCid, or 0 when none
	 * matches; items must hold at least ls.size() entries. For example, with all(parent 5), 12, 13
	 * and myCid 13 it returns 2.
	 */
	int cate2Arrays(ArrayList<CateItem> ls,String[] items){
		int curIndex=0;
		for(int i=0;i<ls.size();i++){
			items[i]=ls.get(i).className;
			if(myCid==ls.get(i).classId)
				curIndex=i;
		}
		return curIndex;
	}
	
	int getFirstCateId(){
		return mSubCate==null?myCid:mSubCate.myParentId;
	}

	@Override
	protected void exec() {
		// The top-level list for myPid always loads; subcategories also load only when a specific
		// category was requested.
		new CateTask(this, myPid).exec();
		if (myCid == 0) {
			setListTitle(myPid - 1, getString(R.string.all));
		} else {
			new CateTask(this, myCid).exec();
		}
	}

	@Override
	public int getMainLayout() {
		return R.layout.act_cate_list;
	}

	/**
	 * Drops the per-tab adapters and the extra adapter kept by the parent screen, so lists built
	 * for the previous category are not reused.
	 */
	void resetData() {
		for (int i = 0; i < mAdapters.length; i++)
			mAdapters[i] = null;
		mMoreAdapter = null;
	}

	class CateTask extends BaseTask {
		BllCate mBll;

		public CateTask(Context context,int pid) {
			super(context,pid);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Types 1 and 2 are the top-level soft and game lists; the slide menu stays hidden
			// while they load.
			if(mTaskType<3){
				preperLoad();
				mSlideView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(mTaskType<3){
				mSlideView.setVisibility(View.VISIBLE);
				// MenuAdapter accepts a null result and then shows only the "all" entry.
				MenuAdapter adapter = new MenuAdapter(mContext, mBll);
				mListMenu.setAdapter(adapter);
				changeAdapter(mMenu.getCurrentPos(), true);
			}else if(mBll!=null&&!mBll.isEmpty()){
				CateItem item = new CateItem();
				item.className=getString(R.string.all);
				item.classId=mBll.myParentId;
				// The "all" entry prepended to subcategories carries their parent's id, so choosing
				// it lists the whole parent category.
				mBll.myCates.add(0, item);
				mSubCate=mBll;
				mSubView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// For subcategories the task type itself is passed as the category id.
			if(mTaskType==1){
				mBll = new BllCate().getSoftCate(mContext, null, mReload);
			}else if(mTaskType==2){
				mBll = new BllCate().getGameCate(mContext, null, mReload);
			}else {
				mBll = new BllCate().getSubCate(mContext, mTaskType, null);
			}
			return super.doInBackground(params);
		}
	}

	class MenuAdapter extends BaseBllAdapter {
		BllCate mBll;

		public MenuAdapter(Context context, BllCate bll) {
			super(context, bll);
			mBll = bll;
			initBll();
		}

		/**
		 * Prepends an "all" entry with id 0 into the result's own list, creating an empty BllCate
		 * when the load returned nothing.
		 */
		void initBll() {
			if (mBll == null)
				mBll = new BllCate();
			CateItem item = new CateItem();
			item.classId = 0;
			item.parentId = myPid;
			item.className = getString(R.string.all);
			mBll.myCates.add(0, item);
		}

		@Override
		public int getCount() {
			return mBll.myCates.size();
		}

		@Override
		public Object getItem(int position) {
			return mBll.myCates.get(position);
		}

		@Override
		public View createView(LayoutInflater inflate, int position) {
			TextView tv = new TextView(mContext);
			Resources res=getResources();
			tv.setTextSize(16);
			tv.setPadding((int) ViewHelper.getDimension(mContext, 28),
					res.getDimensionPixelSize(R.dimen.spaceSmall), 0,
					res.getDimensionPixelSize(R.dimen.spaceSmall));
			tv.setSingleLine();
			// Selection is set so the marquee ellipsis scrolls long names.
			tv.setSelected(true);
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	   	    return tv;
		}

		@Override
		public void bindView(View convertView, int position) {
			CateItem item = mBll.myCates.get(position);
			TextView tv = ((TextView) convertView);
			tv.setText(item.className);
			// The highlighted category is blue and all others are white.
			if (getFirstCateId() == item.classId) {
				tv.setTextColor(getResources().getColor(R.color.blue));
			} else {
				tv.setTextColor(getResources().getColor(R.color.white));
			}
		}
	}
}
