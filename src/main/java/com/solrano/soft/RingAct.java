/*
 * Shows ring lists in two sorted tabs per category, with a category menu. createView starts a
 * RingTask with sort 2, which loads categories instead of rings. Its completion builds the
 * MenuAdapter and starts tab 0. Adapters are cached per category and tab under a "cateId--sort"
 * key, so switching back reuses loaded pages. Pulling up appends the next page to the cached
 * adapter. Playback stops in onStop.
 */
package com.solrano.soft;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.task.BaseTask;
import com.solrano.soft.adapter.MenuAdapter;
import com.solrano.soft.adapter.RingAdapter;
import com.solrano.soft.bean.RPCate;
import com.solrano.soft.bll.BllRPCate;
import com.solrano.soft.bll.BllRing;
import com.solrano.soft.control.Player;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshListView;

public class RingAct extends BaseCateListAct {
	int mCateId;
	MenuAdapter mMenuAdapter;
	/**
	 * Indexed by tab position 0 or 1. Sort value 2 means the category load, and RingTask handles
	 * it without indexing this array.
	 */
	PullToRefreshListView[] mListViews;

	@Override
	protected void createView() {
		setContentView(R.layout.act_ring);
		super.setupViews();
		mMenuView.setDefaultView(0);
		mMenuView.setBackgroundResource(R.drawable.bg_menu_bar);
		String[] menuStrings = getResources().getStringArray(R.array.ring_menu);
		mMenuView.setAdapter(menuStrings, R.drawable.btn_menu, false, false);
		mListViews = new PullToRefreshListView[2];
		mListViews[0] = (PullToRefreshListView) findViewById(R.id.listview);
		mListViews[1] = (PullToRefreshListView) findViewById(R.id.listview1);
		
		PullToRefreshBase.OnRefreshListener2<ListView> listener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				onFresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up continues from the cached adapter's CPage. With nothing cached the page
				// is null, the same as a fresh load from exeLoadTask.
				int curpos = mMenuView.getCurrentPos();
				CPage page = getPage(mCateId, curpos);
				new RingTask(RingAct.this, mCateId, curpos, page).exec();
			}
		};

		for (PullToRefreshListView lv : mListViews) {
			lv.setMode(PullToRefreshBase.Mode.BOTH);
			lv.setOnRefreshListener(listener);
		}
		// Categories load first; the ring lists start from that task's onPostExecute.
		exeLoadTask(2, false);
		showHitIfNeed();
	}
	
	@Override
	protected void firstLaunch() {
		super.firstLaunch();
		mSlideView.showMenu(true);
	}
	
	@Override
	protected String getInitTitle() {
		return getString(R.string.ring_title);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Player.getInstance().stop();
	}
	
	private RingAdapter getCacheAdapter(int cateId, int sort){
		// E.g. category 7, tab 1 gives the key "7--1".
		String id = String.format("%d--%d", cateId, sort);
		return (RingAdapter)getCacheAdapter(id);
	}
	
	private void cacheAdapter(int cateId, int sort,RingAdapter adapter){
		String id = String.format("%d--%d", cateId, sort);
		cacheAdapter(id, adapter);
	}
	
	private CPage getPage(int cateId, int sort){
		RingAdapter ra = getCacheAdapter(cateId, sort);
		return ra == null ? null : ra.getPage();
	}
	
	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean fresh) {
		RingAdapter adapter = getCacheAdapter(mCateId, position);
		int lastPos = 0;
		if (ViewUtil.isNeedNew(bll, adapter, fresh)) {
			adapter = new RingAdapter(RingAct.this, (BllRing) bll);
			cacheAdapter(mCateId, position, adapter);
		} else {
			// When the cached adapter is kept, the new page is appended and the first visible row
			// remembered, so the list can return there after the adapter is set again.
			lastPos = mListViews[position].getRefreshableView().getFirstVisiblePosition();
			adapter.addBll(bll);
		}
		int curPos = mMenuView.getCurrentPos();
		// Results for a tab not on screen are only cached. They appear when changeAdapter is
		// called for that tab.
		if (position == curPos) {
			changeAdapter(curPos, false);
			adapter.notifyDataSetChanged();
			// 0 means a new adapter or the top row, so no scroll is needed.
			if(lastPos != 0){
				mListViews[position].getRefreshableView().setSelection(lastPos);
			}
		}
	}
	
	@Override
	protected void changeAdapter(int position, boolean task) {
		RingAdapter adapter = getCacheAdapter(mCateId, position);
		if (adapter != null) {
			mListViews[position].setAdapter(adapter);
			// The footer is shown only while the cached page reports a next page.
			mListViews[position].setFooterVisible(adapter.getPage().hasNextPage());
			showContent();
			checkShowAdapter(adapter);
		}else if(task){
			exeLoadTask(position, false);
		}
	}
	
	@Override
	protected void exeLoadTask(int position, boolean fresh) {
		// A null page starts without any previous CPage, unlike pull-up. The fresh flag reaches
		// RingTask as mReload.
		new RingTask(RingAct.this, mCateId, position, null).setReload(fresh).exec();
	}
	
	/**
	 * Detaches both lists so rings of the previous category are not shown while the new one loads.
	 */
	private void resetData(){
		for(PullToRefreshListView lv : mListViews){
			lv.setAdapter(null);
		}
	}
	
	@Override
	protected boolean onCateSelect(Object item) {
		boolean isupdate = false;
		if (item != null && item instanceof RPCate) {
			RPCate cate = (RPCate) item;
			if (cate.myId != mCateId) { //判断是否能进入，是否选择相同
				mCateId = cate.myId;
				mMenuAdapter.setSelectId(mCateId);
				setSubTitle(cate.myName);
				resetData();
				changeAdapter(true);
				isupdate = true;
			}
		}
		return isupdate;
	}

	/**
	 * mSort is both the id passed to BaseTask and the mode: 2 loads categories, while 0 and 1 load
	 * a ring page for category mId.
	 */
	class RingTask extends BaseTask {
		BllXmlPull mBll;
		int mSort;
		int mId;
		CPage mPage;

		public RingTask(Context context, int cateid, int sort, CPage page) {
			super(context, sort);
			mSort = sort;
			mId = cateid;
			mPage = page;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mSort == 2) {
				// The slide view stays hidden during the category load and is shown again in
				// onPostExecute.
				mSlideView.setVisibility(View.INVISIBLE);
				preperLoad();
			} else {
				RingAdapter adapter = getCacheAdapter(mId, mSort);
				// The loading state is shown only when the tab has nothing cached, so appending a
				// page keeps the current list on screen.
				if (adapter == null || adapter.isEmpty()) {
					preperLoad();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			finishLoad();
			if (mSort == 2) {
				mSlideView.setVisibility(View.VISIBLE);
				// mBll is a BllRPCate here because doInBackground loaded it that way for sort 2.
				mMenuAdapter = new MenuAdapter(mContext, (BllRPCate) mBll);
				mCatesView.setAdapter(mMenuAdapter);
				exeLoadTask(0, false);
			} else {
				mListViews[mSort].onRefreshComplete();
				// Results apply only if the same category is still selected. mReload tells
				// setAdapter whether to replace the cached adapter.
				if (mId == mCateId)
					setAdapter(mBll, mSort, mReload);
				else // a category left while it loaded: the one chosen since loads now
					changeAdapter(mSort, true);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (mSort == 2) {
				mBll = new BllRPCate().getRingCate(mContext);
			} else {
				mBll = new BllRing().getRingList(mContext, mId, mSort, mPage);
			}
			return super.doInBackground(params);
		}
	}
}
