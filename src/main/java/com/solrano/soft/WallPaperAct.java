/*
 * Browses wallpapers through a slide-out category list, two sort tabs of online grids that load
 * further pages on pull-up, and a title tab for wallpapers collected by PaperScanTask. At startup
 * NetListTask runs with type 2 to fetch the categories, and when that completes it fills the
 * category menu and loads tab 0 for mCateId. Online adapters are kept in the inherited cache under
 * keys built from the category id and the sort, so earlier pages are reused, and a grid is rebound
 * only for a result that matches the current category and tab. A tap opens PreviewAct with either
 * the online paper list or the scanned local list.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.view.MenuBar;
import com.solrano.soft.adapter.BaseBllAdapter;
import com.solrano.soft.adapter.MenuAdapter;
import com.solrano.soft.adapter.PaperAdapter;
import com.solrano.soft.adapter.PaperLocalAdapter;
import com.solrano.soft.bean.RPCate;
import com.solrano.soft.bll.BllPaper;
import com.solrano.soft.bll.BllRPCate;
import com.solrano.soft.task.PaperScanTask;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshBase.Mode;
import com.solrano.soft.view.PullToRefreshBase.OnRefreshListener2;
import com.solrano.soft.view.PullToRefreshGridView;

import java.util.ArrayList;

/**
 * 手机壁纸
 * 
 * 
 */
public class WallPaperAct extends BaseCateListAct
{
	/**
	 * Index 0 and 1 are the sort tabs of mMenuView; mLocalsView is shown over them when title tab
	 * 0 is selected.
	 */
	PullToRefreshGridView[] mGridViews;
	GridView mLocalsView;
	PaperLocalAdapter mLocalAdapter;
	MenuBar mTitleMenu;
	MenuAdapter mMenuAdapter;
	/**
	 * Stays 0 until onCateSelect sets it, so the first grid load after the categories arrive uses
	 * category 0.
	 */
	int mCateId;

	@Override
	protected void createView()
	{
		setContentView(R.layout.act_paper);
		super.setupViews();
		mLocalsView = (GridView) findViewById(R.id.gridview);
		mGridViews = new PullToRefreshGridView[2];
		mGridViews[0] = (PullToRefreshGridView) findViewById(R.id.layout_grid);
		mGridViews[1] = (PullToRefreshGridView) findViewById(R.id.layout_grid1);
		mTitleMenu = (MenuBar) findViewById(R.id.title_menu);
		Resources res = getResources();
		mTitleMenu.setColor(res.getColorStateList(R.color.text_manager_color));
		mTitleMenu.setAdapter(res.getStringArray(R.array.paper_title_menu),
			R.drawable.btn_menu_mana, false, true);
		// The online tab, 1, is selected at start; tab 0 shows the local wallpapers.
		mTitleMenu.setDefaultView(1);
		mMenuView.setBackgroundResource(R.drawable.bg_menu_bar);
		mMenuView.setAdapter(res.getStringArray(R.array.paper_menu),
			R.drawable.btn_menu, false, false);
		mMenuView.setDefaultView(0);
		OnRefreshListener2<GridView> freshListener = new OnRefreshListener2<GridView>()
		{
			@Override
			public void onPullDownToRefresh(
				PullToRefreshBase<GridView> refreshView)
			{
				onFresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView)
			{
				// A pull-up continues from the cached adapter's page; with no cached adapter the
				// page is null and the first page loads.
				int pos = mMenuView.getCurrentPos();
				PaperAdapter adapter = getCacheAdapter(mCateId, pos);
				CPage page = null;
				if (adapter != null)
					page = adapter.getPage();
				new NetListTask(WallPaperAct.this, mCateId, pos, page).exec();
			}
		};
		OnItemClickListener itemClick = new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
			{
				Intent it = new Intent(WallPaperAct.this, PreviewAct.class);
				// On title tab 1 the tapped grid's paper list is sent; otherwise the local list is
				// sent, and in both cases position becomes the selected index.
				if (mTitleMenu.getCurrentPos() == 1)
				{
					BllPaper bll = (BllPaper) ((BaseBllAdapter) parent
						.getAdapter()).getBll();
					it.putExtra(PreviewAct.EXTRA_PAPER, bll.myPapers);
				}
				else
				{
					it.putExtra(PreviewAct.EXTRA_URL, mLocalAdapter.mDatas);
				}
				it.putExtra(PreviewAct.EXTRA_SELECT_INDEX, position);
				startActivity(it);
			}
		};
		for (PullToRefreshGridView grid : mGridViews)
		{
			// The grids only page upward, so onPullDownToRefresh does not fire while this mode
			// stays set.
			grid.setMode(Mode.PULL_UP_TO_REFRESH);
			grid.setOnRefreshListener(freshListener);
			grid.getRefreshableView().setOnItemClickListener(itemClick);
		}
		mLocalsView.setOnItemClickListener(itemClick);
		mTitleMenu.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
			{
				mTitleMenu.setClickedView(view);
				if (position == 0)
				{
					mLocalsView.setVisibility(View.VISIBLE);
					setLocalAdapter();
				}
				else
				{
					// Leaving the local tab clears any loading view the scan left showing.
					finishLoad();
					mLocalsView.setVisibility(View.GONE);
				}
			}
		});
		// Type 2 is the category load, not a grid position; its completion starts the first grid
		// load.
		exeLoadTask(2, false);
		showHitIfNeed();
	}

	@Override
	protected void firstLaunch()
	{
		super.firstLaunch();
		mSlideView.showMenu(true);
	}

	@Override
	protected String getInitTitle()
	{
		return getString(R.string.cate_wallpaper);
	}

	@Override
	public boolean onSearchRequested()
	{
		startActivity(new Intent(this, SearchAct.class).putExtra(
			SearchAct.EXTRAL_SEARCH_TYPE, true));
		return true;
	}

	@Override
	protected void exeLoadTask(int pos, boolean fresh)
	{
		new NetListTask(this, mCateId, pos, null).setReload(fresh).exec();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Rescans on every start while the local tab is selected, so the list is current when the
		// user returns.
		if (mTitleMenu.getCurrentPos() == 0)
			scanLocalPaper();
	}

	private void setLocalAdapter()
	{
		// Shows the previous scan result at once, with the empty view if it found nothing, while a
		// new scan runs.
		if (mLocalAdapter != null)
		{
			mLocalsView.setAdapter(mLocalAdapter);
			if (mLocalAdapter.isEmpty())
				showEmptyView();
		}
		scanLocalPaper();
	}

	private void scanLocalPaper()
	{
		new PaperScanTask(this).setTaskListener(new BaseTask.TaskListener()
		{
			@Override
			public void onTaskStart(int type, boolean reload)
			{
				if (mLocalAdapter == null || mLocalAdapter.getCount() == 0)
					preperLoad();
			}

			@Override
			public void onTaskEnd(int type, boolean reload, Message msg)
			{
				// A scan that ends while the activity is finishing is dropped; otherwise msg.obj
				// is read as a list of strings and replaces the adapter each time.
				if (!isFinishing())
				{
					finishLoad();
					@SuppressWarnings("unchecked")
					ArrayList<String> list = (ArrayList<String>) msg.obj;
					mLocalAdapter = new PaperLocalAdapter(WallPaperAct.this,
						list);
					mLocalsView.setAdapter(mLocalAdapter);
				}
			}
		}).exec();
	}

	@Override
	protected void changeAdapter(int pos, boolean task)
	{
		// The lookup uses the current mCateId, so after a category change a tab has no cached
		// adapter and loads again when task is true.
		PaperAdapter adapter = getCacheAdapter(mCateId, pos);
		if (adapter != null)
		{
			mGridViews[pos].getRefreshableView().setAdapter(adapter);
			mGridViews[pos].setFooterVisible(adapter.getPage().hasNextPage());
			showContent();
			checkShowAdapter(adapter);
		}
		else if (task)
			exeLoadTask(pos, false);
	}

	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean fresh)
	{
		PaperAdapter adapter = getCacheAdapter(mCateId, position);
		int oldPos = 0;
		// A new adapter is cached under the current category and sort; otherwise the page is
		// appended and the scroll position saved first.
		if (ViewUtil.isNeedNew(bll, adapter, fresh))
		{
			adapter = new PaperAdapter(this, (BllPaper) bll);
			cacheAdapter(mCateId, position, adapter);
		}
		else
		{
			oldPos = mGridViews[position].getRefreshableView()
				.getFirstVisiblePosition();
			adapter.addBll(bll);
		}
		// A result for a tab that is not selected is cached but not bound.
		int curPos = mMenuView.getCurrentPos();
		if (position == curPos)
		{
			changeAdapter(curPos, false);
			// Rebinding and then notifying makes appended rows show before the saved row is
			// reselected.
			adapter.notifyDataSetChanged();
			if (oldPos != 0)
				mGridViews[position].getRefreshableView().setSelection(oldPos);
		}
	}

	@Override
	protected boolean onCateSelect(Object obj)
	{
		boolean changed = false;
		// Only an RPCate with a different id changes anything; choosing the current category
		// returns false.
		if (obj != null && obj instanceof RPCate)
		{
			RPCate cate = (RPCate) obj;
			if (cate.myId != mCateId)
			{
				mCateId = cate.myId;
				mMenuAdapter.setSelectId(mCateId);
				setSubTitle(cate.myName);
				// Grids are unbound first, so the old category's images do not stay visible while
				// the new one is loaded or restored.
				resetData();
				changeAdapter(true);
				changed = true;
			}
		}
		return changed;
	}

	private void resetData()
	{
		for (PullToRefreshGridView grid : mGridViews)
			grid.getRefreshableView().setAdapter(null);
	}

	PaperAdapter getCacheAdapter(int id, int sort)
	{
		// For example, category 12 with sort 1 gives the key "12--1"; cacheAdapter must build the
		// same key for lookups to hit.
		String key = String.format("%d--%d", id, sort);
		return (PaperAdapter) getCacheAdapter(key);
	}

	private boolean cacheAdapter(int id, int sort, PaperAdapter adapter)
	{
		// A null adapter is not cached and the method returns false.
		boolean cache = false;
		if (adapter != null)
		{
			String key = String.format("%d--%d", id, sort);
			cache = cacheAdapter(key, adapter);
		}
		return cache;
	}

	class NetListTask extends BaseTask
	{
		/**
		 * Maps tab 0 to sort 1 and tab 1 to sort 2; type 2 is handled separately and never indexes
		 * this array.
		 */
		final int[] sorts =
		{ 1, 2 };
		CPage mPage;
		/**
		 * The category is captured when the task is created, so onPostExecute can detect that the
		 * user has since switched.
		 */
		int mId;
		BllXmlPull mBll;

		public NetListTask(Context context, int id, int type, CPage page)
		{
			super(context, type);
			mPage = page;
			mId = id;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The category load hides the slide view and always shows loading; a grid load shows
			// loading only when its cached adapter is missing or empty.
			if (mTaskType >= 2)
			{
				mSlideView.setVisibility(View.GONE);
				preperLoad();
			}
			else
			{
				PaperAdapter adapter = getCacheAdapter(mId, mTaskType);
				if (adapter == null || adapter.isEmpty())
					preperLoad();
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			finishLoad();
			if (mTaskType >= 2)
			{
				mSlideView.setVisibility(View.VISIBLE);
				// Type 2 fetched categories, so mBll is a BllRPCate here; loading tab 0 follows at
				// once.
				mMenuAdapter = new MenuAdapter(mContext, (BllRPCate) mBll);
				mCatesView.setAdapter(mMenuAdapter);
				exeLoadTask(0, false);
			}
			else
			{
				mGridViews[mTaskType].onRefreshComplete();
				// Only a result for the current category is stored; one for an earlier category is
				// not cached.
				if (mId == mCateId)
					setAdapter(mBll, mTaskType, mReload);
				else // a category left while it loaded: the one chosen since loads now
					changeAdapter(mTaskType, true);
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Runs off the UI thread; type 2 fetches the category list, other types fetch one page
			// of the category's papers.
			if (mTaskType == 2)
				mBll = new BllRPCate().getPaperCate(mContext);
			else
				mBll = new BllPaper().getCatePaper(mContext, mId,
					sorts[mTaskType], mPage);
			return super.doInBackground(params);
		}
	}
}
