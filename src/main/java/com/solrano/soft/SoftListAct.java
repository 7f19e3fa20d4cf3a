/*
 * Shows one category's apps under several sort tabs, each tab a pull-to-refresh list with its own
 * adapter. A tab tap and a workspace swipe both end in changeAdapter, which binds a loaded adapter
 * or starts a SoftTask. The task's listener hands the parsed result to setAdapter, which either
 * builds a new adapter or appends a page to the old one.
 */
package com.solrano.soft;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.view.MenuBar;
import com.solrano.base.ui.view.WorkspaceView;
import com.solrano.soft.adapter.BaseBllAdapter;
import com.solrano.soft.adapter.BaseMultiAdapter;
import com.solrano.soft.adapter.SoftInfoAdapter;
import com.solrano.soft.adapter.SoftMoreAdapter;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.task.SoftTask;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshListView;

/**
 * App list of one big class (extra bigclass: 1 soft, 2 game, 3 prettify, 4 theme) and category
 * (extra classid, 0 = all), titled from extra extramsg. The sort tabs of soft_menu each keep a list;
 * the last one shows the apps as icon rows (mMoreAdapter). A theme has one list only.
 */
public class SoftListAct extends NetBaseActivity {
	int myPid, myCid;
	MenuBar mMenu;
	WorkspaceView mWorkspace;
	TextView mTitleTv, mSubTv;
	PullToRefreshListView[] mListViews;
	SoftInfoAdapter[] mAdapters;
	SoftMoreAdapter mMoreAdapter;

	@Override
	protected void createView() {
		setContentView(getMainLayout());
		Intent it = getIntent();
		// Missing extras fall back to big class 1 and category 0.
		myPid = it.getIntExtra("bigclass", 1);
		myCid = it.getIntExtra("classid", 0);
		mTitleTv = (TextView) findViewById(R.id.title_text);
		mSubTv = (TextView) findViewById(R.id.title_cate);
		mTitleTv.setBackgroundResource(R.drawable.btn_game);
		mTitleTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// bigclass must be 1 or more, since it becomes the zero-based index (bigclass - 1) into
		// the title and icon arrays.
		setListTitle(myPid - 1, it.getStringExtra("extramsg"));
		findViewById(R.id.title_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		String[] menus = getResources().getStringArray(R.array.soft_menu);
		mMenu = (MenuBar) findViewById(R.id.sub_menu);
		mMenu.setBackgroundResource(R.drawable.bg_menu_bar);
		mMenu.setAdapter(menus, R.drawable.btn_menu, false, false);
		mMenu.setDefaultView(0);
		mWorkspace = (WorkspaceView) findViewById(R.id.workspace);
		mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				mMenu.setClickedView(view);
				mWorkspace.scrollToScreen(pos);
				changeAdapter(pos, true);
			}
		});
		mWorkspace.setOnScreenChangeListener(new WorkspaceView.OnScreenChangeListener() {
			@Override
			public void toScreen(int currentScreen) {
				// A swipe to another screen clicks the matching menu item, so swipes take the same
				// path as taps; disabled items are skipped.
				View v = mMenu.getChildAt(currentScreen);
				if (v != null && v.isEnabled())
					v.performClick();
			}
		});
		// A theme's list has no sorts.
		if (myPid == 4)
			mMenu.setVisibility(View.GONE);

		// The layout has only four list views, so soft_menu may hold at most four entries.
		int[] ids = { R.id.listview, R.id.listview1, R.id.listview2, R.id.listview3 };
		mListViews = new PullToRefreshListView[menus.length];
		PullToRefreshBase.OnRefreshListener2<ListView> refresh = new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				onFresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				int pos = mMenu.getCurrentPos();
				BaseBllAdapter adapter = getAdapter(pos);
				CPage page = adapter == null ? null : adapter.getPage();
				// The current adapter's page tells SoftTask where to continue; with no adapter yet
				// the page passed is null.
				new SoftTask(SoftListAct.this, myPid, myCid, pos, page).setTaskListener(mTaskListener).exec();
			}
		};
		AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ViewUtil.goSoftDetail(SoftListAct.this, (Software) parent.getItemAtPosition(position));
			}
		};
		for (int i = 0; i < mListViews.length; i++) {
			mListViews[i] = (PullToRefreshListView) findViewById(ids[i]);
			mListViews[i].setMode(PullToRefreshBase.Mode.BOTH);
			mListViews[i].setOnRefreshListener(refresh);
			mListViews[i].setOnItemClickListener(itemClick);
		}
		// There is one SoftInfoAdapter per tab except the last, whose list is served by
		// mMoreAdapter.
		mAdapters = new SoftInfoAdapter[menus.length - 1];
	}

	public int getMainLayout() {
		return R.layout.act_list;
	}

	/**
	 * Title and icon of the big class at index (bigclass - 1), and the category name below it.
	 */
	void setListTitle(int index, String text) {
		mTitleTv.setText(getResources().getStringArray(R.array.app_list_title)[index]);
		TypedArray icons = getResources().obtainTypedArray(R.array.app_list_icon);
		mTitleTv.setCompoundDrawablesWithIntrinsicBounds(icons.getResourceId(index, 0), 0, 0, 0);
		icons.recycle();
		mSubTv.setText(text);
	}

	@Override
	protected void exec() {
		super.exec();
		// Binds the current tab, or loads it if it has no adapter yet.
		changeAdapter(mMenu.getCurrentPos(), true);
	}

	BaseBllAdapter getAdapter(int pos) {
		// Example: with four menu entries mAdapters has length 3, so positions 0 to 2 come from
		// the array and position 3 returns mMoreAdapter, which may still be null.
		return pos < mAdapters.length ? mAdapters[pos] : mMoreAdapter;
	}

	BaseTask.TaskListener mTaskListener = new BaseTask.TaskListener() {
		public void onTaskStart(int pos, boolean fresh) {
			// Paging and refreshing keep the rows on screen.
			BaseBllAdapter adapter = getAdapter(pos);
			// The loading view shows only when the tab has nothing yet to show.
			if (adapter == null || adapter.getCount() == 0)
				preperLoad();
		}

		public void onTaskEnd(int pos, boolean fresh, Message msg) {
			// The refresh is ended on the tab that made the request, which may no longer be the
			// one on screen.
			mListViews[pos].onRefreshComplete();
			finishLoad();
			setAdapter((BllXmlPull) msg.obj, pos, fresh);
		}
	};

	@Override
	protected void exeLoadTask(int pos, boolean fresh) {
		// Unlike a pull-up, no page is passed here, and fresh is passed on as the reload flag.
		new SoftTask(this, myPid, myCid, pos, null).setTaskListener(mTaskListener).setReload(fresh).exec();
	}

	@Override
	protected void setAdapter(BllXmlPull bll, int pos, boolean fresh) {
		BaseBllAdapter adapter = getAdapter(pos);
		int oldPos = 0;
		// ViewUtil.isNeedNew chooses between replacing the tab's adapter and appending the new
		// page to it through addBll.
		if (ViewUtil.isNeedNew(bll, adapter, fresh)) {
			if (pos < mAdapters.length) {
				// Tab 0 lists by downloads, tab 1 by time; the others show the rating.
				mAdapters[pos] = new SoftInfoAdapter(this, (BllSoftware) bll, pos < 2 ? pos + 1 : 0);
			} else {
				mMoreAdapter = new SoftMoreAdapter(this, (BllSoftware) bll);
				mMoreAdapter.setOnItemClickListener(mMoreClick);
			}
		} else {
			// Rebinding below moves the list to the top, so the first visible row is kept.
			oldPos = mListViews[pos].getRefreshableView().getFirstVisiblePosition();
			adapter.addBll(bll);
		}
		// A result for a tab not on screen waits until that tab is chosen.
		if (pos == mMenu.getCurrentPos()) {
			// Passing false means a tab that still has no adapter does not start another load from
			// here.
			changeAdapter(pos, false);
			// Position 0 needs no restore, since rebinding already shows the top.
			if (oldPos != 0)
				mListViews[pos].getRefreshableView().setSelection(oldPos);
		}
	}

	BaseMultiAdapter.OnItemClickListener mMoreClick = new BaseMultiAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(BaseMultiAdapter adapter, View v, int px, int py) {
			ViewUtil.goSoftDetail(SoftListAct.this, (Software) adapter.getItem(px, py));
		}
	};

	@Override
	protected void changeAdapter(int pos, boolean task) {
		BaseBllAdapter adapter = getAdapter(pos);
		if (adapter != null) {
			mListViews[pos].setAdapter(adapter);
			// The footer, and with it pull-up paging, is available only while the page reports a
			// next page.
			mListViews[pos].setFooterVisible(adapter.getPage().hasNextPage());
			checkShowAdapter(adapter);
		} else if (task) {
			exeLoadTask(pos, false);
		}
	}

	@Override
	public void onFresh() {
		int pos = mMenu.getCurrentPos();
		// Shows the header as refreshing, since setRefreshing calls no listener, and then reloads
		// the current tab.
		mListViews[pos].setRefreshing();
		exeLoadTask(pos, true);
	}

	@Override
	protected void showContent() {
		mWorkspace.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideContent() {
		mWorkspace.setVisibility(View.GONE);
	}
}
