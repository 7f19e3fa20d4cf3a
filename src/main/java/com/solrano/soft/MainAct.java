/*
 * Hosts the home screen's four swipeable lists, indexed 0 to 3 in step with the top menu: a
 * HomePicAdapter list built from three interleaved requests, a BllHomeRecommend list, and two
 * paged software lists. Menu clicks and swipes both go through changeAdapter, which reuses a
 * cached adapter or starts a NetTask. NetTask fetches on a background thread. On the UI thread it
 * either builds the picture adapter directly or passes its result to setAdapter, which creates a
 * new adapter or appends a page. A pull-up on the paged lists sends the current adapter's page
 * with the request, and a second back press soon after the first exits the app.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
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
import com.solrano.base.utils.UMessage;
import com.solrano.soft.adapter.BaseBllAdapter;
import com.solrano.soft.adapter.BaseMultiAdapter;
import com.solrano.soft.adapter.HomePicAdapter;
import com.solrano.soft.adapter.HomeRAdapter;
import com.solrano.soft.adapter.SoftSingleAdapter;
import com.solrano.soft.adapter.SoftTwoAdapter;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllHomeRecommend;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.control.ExitThread;
import com.solrano.soft.control.HomeCacheHelper;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshListView;

import java.util.ArrayList;

public class MainAct extends NetBaseActivity {
	// 各页面的ListView
	PullToRefreshListView[] mListViews;
	// 工作区控件
	WorkspaceView mWorkspace;
	// 主菜单
	MenuBar mMenu;
	// 二级菜单
	MenuBar mSubMenu;
	// 四个模块的adapter
	BaseBllAdapter[] mAdapters;

	public MainAct() {
		mType = 0;
	}

	@Override
	protected void createView() {
		setContentView(R.layout.act_main);
		mListViews = new PullToRefreshListView[4];
		mListViews[0] = (PullToRefreshListView) findViewById(R.id.listview);
		mListViews[1] = (PullToRefreshListView) findViewById(R.id.listview1);
		mListViews[2] = (PullToRefreshListView) findViewById(R.id.listview2);
		mListViews[3] = (PullToRefreshListView) findViewById(R.id.listview3);

		mListViews[0].setDividerHeight(0);
		mListViews[1].setDividerHeight(0);

		// Lists 2 and 3 accept pull-up as well as pull-down, and the pull-up loads further pages.
		mListViews[2].setMode(PullToRefreshBase.Mode.BOTH);
		mListViews[3].setMode(PullToRefreshBase.Mode.BOTH);

		mMenu = (MenuBar) findViewById(R.id.sub_menu);
		mSubMenu = (MenuBar) findViewById(R.id.load_menu);

		mMenu.setBackgroundResource(R.drawable.bg_menu_bar);
		mMenu.setAdapter(getResources().getStringArray(R.array.home_menu),
				R.drawable.btn_menu, false, false);
		mSubMenu.setAdapter(
				getResources().getStringArray(R.array.home_sub_menu), 0, false,
				false);
		mSubMenu.setDefaultView(0);

		mWorkspace = (WorkspaceView) findViewById(R.id.workspace);
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logo_default,
				0, 0, 0);
		tv.setText(R.string.app_name);
		mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				mMenu.setClickedView(view);
				mWorkspace.scrollToScreen(pos);
				changeAdapter(pos, true);
			}
		});
		mSubMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				mSubMenu.setClickedView(view);
				// Skipped while adapter 1 has not loaded yet; item 1 turns setShowNext on, and any
				// other item turns it off.
				if (mAdapters[1] != null)
					((HomeRAdapter) mAdapters[1]).setShowNext(pos == 1);
			}
		});
		findViewById(R.id.title_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSearchRequested();
					}
				});
		mWorkspace.setOnScreenChangeListener(new WorkspaceView.OnScreenChangeListener() {
			@Override
			public void toScreen(int currentScreen) {
				View view = mMenu.getChildAt(currentScreen);
				if (view.isEnabled()) {
					view.performClick();
				}
			}
		});
		setListRefreshListener();
		// The adapters must be allocated before the click on item 0, because that click runs
		// changeAdapter and starts the first load.
		mAdapters = new BaseBllAdapter[4];
		mMenu.getChildAt(0).performClick();
		showHitIfNeed();
	}

	void setListRefreshListener() {
		PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				onFresh();
			}
		};
		mListViews[0].setOnRefreshListener(refreshListener);
		mListViews[1].setOnRefreshListener(refreshListener);

		// 下拉刷新，上拉加载下一页
		PullToRefreshBase.OnRefreshListener2<ListView> pageListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				onFresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				int pos = mMenu.getCurrentPos();
				// Only lists 2 and 3 are paged; a pull-up at any other position is ignored.
				if (pos < 2 || pos > 3)
					return;
				CPage page = null;
				// Hands the adapter's page to the request; with no adapter yet it stays null, as
				// it does in exeLoadTask.
				if (mAdapters[pos] != null)
					page = mAdapters[pos].getPage();
				new NetTask(MainAct.this, pos, page).exec();
			}
		};
		mListViews[2].setOnRefreshListener(pageListener);
		mListViews[3].setOnRefreshListener(pageListener);
		mListViews[2].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Software sw = (Software) mAdapters[2].getItem(pos);
				ViewUtil.goSoftDetail(MainAct.this, sw);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the picture adapter recompute its layout for the new configuration; nothing happens
		// before list 0 has loaded.
		HomePicAdapter adapter = (HomePicAdapter) mAdapters[0];
		if (adapter != null) {
			adapter.reCalculatePic();
		}
	}

	@Override
	protected void exeLoadTask(int position, boolean fresh) {
		// Always passes a null page, so a first load or a pull-down refresh starts the list over;
		// fresh becomes the task's reload flag.
		new NetTask(this, position, null).setReload(fresh).exec();
	}

	@Override
	protected void changeAdapter(int pos, boolean task) {
		// Once an adapter exists it is reused as it is; only a pull-down or pull-up starts another
		// load for that list.
		if (mAdapters[pos] != null) {
			showContent();
			mListViews[pos].setAdapter(mAdapters[pos]);
			// The footer is shown only while the page reports more pages.
			mListViews[pos].setFooterVisible(mAdapters[pos].getPage()
					.hasNextPage());
			checkShowAdapter(mAdapters[pos]);
			// List 0 can hold an empty adapter after a failed load, so the error view is shown
			// instead of a blank list.
			if (pos == 0) {
				if (mAdapters[0].getCount() == 0)
					showLoadErrorView();
				else
					hideEmptyView();
			}
		} else if (task)
			exeLoadTask(pos, false);
	}

	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean reload) {
		int index = mMenu.getCurrentPos();
		int oldPos = 0;
		// isNeedNew decides between replacing the adapter and appending the new result to the
		// existing one.
		if (ViewUtil.isNeedNew(bll, mAdapters[position], reload)) {
			mAdapters[position] = createAdapter(bll, position);
		} else {
			// Keeps the count from before the append so the view can jump to the first new row;
			// for example, 20 rows plus a page of 20 selects row 20.
			oldPos = mAdapters[position].getCount();
			mAdapters[position].addBll(bll);
		}
		// A result for a list that is not on screen is stored but not attached; changeAdapter
		// attaches it when that menu item is clicked.
		if (position == index) {
			changeAdapter(position, false);
			mListViews[position].invalidate();
			if (oldPos != 0) {
				mListViews[position].getRefreshableView().setSelection(oldPos);
			}
		}
	}

	/**
	 * Pairs each result type with its list: software results go to lists 2 and 3, recommendations
	 * to list 1. Any other pairing returns null, which leaves the slot empty, so the next menu
	 * click loads it again.
	 */
	BaseBllAdapter createAdapter(BllXmlPull bll, int type) {
		if (bll instanceof BllSoftware) {
			if (type == 2) {
				return new SoftSingleAdapter(this, (BllSoftware) bll);
			} else if (type == 3) {
				SoftTwoAdapter adapter = new SoftTwoAdapter(this,
						(BllSoftware) bll);
				// These adapters report two coordinates per click, which mAdapterItemClick
				// resolves to a Software.
				adapter.setOnItemClickListener(mAdapterItemClick);
				return adapter;
			}
		} else if (bll instanceof BllHomeRecommend) {
			if (type == 1) {
				HomeRAdapter ha = new HomeRAdapter(this, (BllHomeRecommend) bll);
				ha.setOnItemClickListener(mAdapterItemClick);
				return ha;
			}
		}
		return null;
	}

	@Override
	public boolean onSearchRequested() {
		startActivity(new Intent(this, SearchAct.class));
		return true;
	}

	@Override
	protected void hideContent() {
		mWorkspace.setVisibility(View.GONE);
	}

	@Override
	protected void showContent() {
		mWorkspace.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFresh() {
		int index = mMenu.getCurrentPos();
		mListViews[index].setRefreshing();
		exeLoadTask(index, true);
	}

	BaseMultiAdapter.OnItemClickListener mAdapterItemClick = new BaseMultiAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(BaseMultiAdapter adapter, View view, int px,
				int py) {
			Software sw = (Software) adapter.getItem(px, py);
			ViewUtil.goSoftDetail(MainAct.this, sw);
		}
	};
	// 上次按后退键的时间，两次按键间隔不超过1.5秒则退出
	long mLastKeyDown;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Repeated events from a held key get the default handling, so only separate presses
			// count.
			if (event.getRepeatCount() == 0) {
				long now = System.currentTimeMillis();
				// mLastKeyDown starts at 0, so the first press lands in the prompt branch and
				// records its time; a second press within DOUBLE_EXIT_GAP exits.
				if (now - mLastKeyDown <= DOUBLE_EXIT_GAP) {
					exitSystem();
					// Also finishes a hosting parent activity, unless it is already finishing.
					if (getParent() != null && !getParent().isFinishing()) {
						getParent().finish();
					}
					new ExitThread().start();
				} else {
					mLastKeyDown = now;
					UMessage.show(this, R.string.sys_exit);
				}
				ret = true;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	class NetTask extends BaseTask {
		BllXmlPull mBll;
		CPage mPage;
		ArrayList<Software> mList;

		public NetTask(Context context, int type, CPage page) {
			super(context, type);
			mPage = page;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading view is shown only when the list has nothing to display; a refresh or
			// next-page load over existing rows keeps them visible.
			boolean empty = (mAdapters[mTaskType] != null && mAdapters[mTaskType]
					.getCount() != 0) ? false : true;
			if (empty)
				preperLoad();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Ends the pull indicator for this task's list whether or not the request succeeded.
			mListViews[mTaskType].onRefreshComplete();
			finishLoad();
			// Only cases 1 to 3 set mBll; list 0 takes the branch below with mList.
			if (mBll != null) {
				setAdapter(mBll, mTaskType, mReload);
			} else if (mAdapters[0] == null
					|| (mList != null && mList.size() > 0)) {
				mAdapters[0] = new HomePicAdapter(mContext, mList);
				// The adapter is attached only if list 0 is still on screen; otherwise
				// changeAdapter attaches it later.
				if (mTaskType == mMenu.getCurrentPos()) {
					mListViews[mTaskType].setAdapter(mAdapters[0]);
					if (mAdapters[0].getCount() == 0)
						showLoadErrorView();
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			backRequest(true);
			return "";
		}

		private void backRequest(boolean reRequest) {
			switch (mTaskType) {
			case 0:
				// Request types 1, 2 and 3 supply the software, game and preinstalled sources that
				// getHomePicList interleaves.
				BllSoftware bllS = new BllSoftware().getHomePic(mContext, 1,
						mReload);
				BllSoftware bllG = new BllSoftware().getHomePic(mContext, 2,
						mReload);
				BllSoftware bllP = new BllSoftware().getHomePic(mContext, 3,
						mReload);
				mList = getHomePicList(bllS, bllG, bllP);
				// 请求失败时清除首页缓存后再请求一次
				if (reRequest && mList == null) {
					if (HomeCacheHelper.releaseHomeCache())
						backRequest(false);
				}
				break;
			case 1:
				mBll = new BllHomeRecommend().getHomeRecommend(mContext,
						mReload);
				break;
			case 2:
				// mPage is null for a first load or refresh, and holds the adapter's page for a
				// pull-up.
				mBll = new BllSoftware().getZoomingList(mContext, mPage,
						mReload);
				break;
			case 3:
				mBll = new BllSoftware().getHotList(mContext, mPage, mReload);
				break;
			}
		}

		// 按固定位置把软件、游戏、预装三类数据交错排成最多32项
		ArrayList<Software> getHomePicList(BllSoftware bllSoft,
				BllSoftware bllGame, BllSoftware bllPre) {
			// Returns null unless all three requests succeeded. Each 16-slot block has fixed
			// places for games and preinstalled entries, as HomePicAdapter's rows lay them out. A
			// full list takes 14 games, 4 preinstalled and 14 software entries. The loop
			// stops at the first slot whose source has run out. With only 3 preinstalled entries,
			// for example, it ends at 25 items.
			ArrayList<Software> list = null;
			if (bllSoft.mResult.isSucceed() && bllGame.mResult.isSucceed()
					&& bllPre.mResult.isSucceed()) {
				int totalS = bllSoft.mySofts.size();
				int totalG = bllGame.mySofts.size();
				int totalP = bllPre.mySofts.size();
				list = new ArrayList<Software>(32);
				int countS = 0, countG = 0, countP = 0;
				for (int i = 0; i < 32; i++) {
					// The pattern repeats every 16 slots, so slot 20 maps to position 4 and takes
					// a preinstalled entry.
					int pos = i % 16;
					if (pos == 0 || pos == 5 || pos == 6 || pos == 8
							|| pos == 12 || pos == 13 || pos == 14) {
						if (totalG > countG)
							list.add(bllGame.mySofts.get(countG++));
						else
							break;
					} else if (pos == 4 || pos == 9) {
						if (totalP > countP)
							list.add(bllPre.mySofts.get(countP++));
						else
							break;
					} else {
						if (totalS > countS)
							list.add(bllSoft.mySofts.get(countS++));
						else
							break;
					}
				}
			}
			return list;
		}
	}
}
