/*
 * Shows the signed-in user's favourites, or their shares when the intent extra is true, in three
 * tabs: software in the first list, wallpapers in a grid and ringtones in the second list. Menu
 * positions 0, 1 and 2 serve as the tab index throughout. Choosing a menu entry or swiping the
 * workspace calls changeAdapter, which either attaches the tab's cached adapter or starts a
 * FavTask. FavTask fetches one page in the background through the inner Bll subclasses, which pick
 * the share or favourite URL from mIsShare and parse fav/share elements into items; setAdapter
 * then appends to or replaces that tab's adapter. The first load waits for a login when the user
 * is not signed in.
 */
package com.solrano.soft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.account.LoginAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.view.MenuBar;
import com.solrano.base.ui.view.WorkspaceView;
import com.solrano.soft.adapter.PaperAdapter;
import com.solrano.soft.adapter.RingAdapter;
import com.solrano.soft.adapter.SoftInfoAdapter;
import com.solrano.soft.bean.Ring;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bean.WallPaper;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.config.UrlCfg;
import com.solrano.soft.control.Player;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshGridView;
import com.solrano.soft.view.PullToRefreshListView;

/**
 * 收藏和分享界面
 * 
 */
public class FavAct extends NetBaseActivity
{

	/** 是分享还是收藏 是收藏则为false 分享为true **/
	public static final String EXTRA_IS_SHARE = "isshare";

	/**
	 * Request code for the login screen; onActivityResult matches it and either starts the first
	 * load or closes this screen.
	 */
	static final int REQUEST_LOGIN = 999;

	// 分享 收藏的数据适配器
	SoftInfoAdapter mSoftAdapter;
	RingAdapter mRingAdapter;
	PaperAdapter mPaperAdapter;

	// 列表的布局
	PullToRefreshListView[] mListViews;
	// 壁纸的布局
	PullToRefreshGridView mGridLayout;
	// 子菜单栏
	MenuBar mMenu;
	// 切换页面
	WorkspaceView mWorkspace;

	/**
	 * True for shares and false for favourites; set once in createView and read by every inner Bll
	 * subclass to choose its request URL.
	 */
	boolean mIsShare;

	@Override
	protected void createView()
	{
		setContentView(R.layout.act_fav);

		// A missing extra defaults to the favourites view.
		mIsShare = getIntent().getBooleanExtra(EXTRA_IS_SHARE, false);

		// 设置标题
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_logo_default, 0, 0, 0);
		tv.setText(mIsShare ? R.string.user_share
				: R.string.user_fav);

		// 初始化布局
		mListViews = new PullToRefreshListView[2];
		mWorkspace = (WorkspaceView) findViewById(R.id.workspace);
		// Index 0 holds the software list and index 1 the ringtone list; wallpapers use the
		// separate grid, so menu position 2 maps to mListViews[1].
		mListViews[0] = (PullToRefreshListView) findViewById(R.id.listview);
		mListViews[1] = (PullToRefreshListView) findViewById(R.id.listview1);
		mGridLayout = (PullToRefreshGridView) findViewById(R.id.layout_grid);
		mMenu = (MenuBar) findViewById(R.id.sub_menu);
		mMenu.setBackgroundResource(R.drawable.bg_menu_bar);
		mMenu.setAdapter(getResources().getStringArray(R.array.fav_menu),
				R.drawable.btn_menu, false, false);

		// 设置切换监听
		mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				mMenu.setClickedView(view);
				// The workspace scrolls to the matching screen, then the tab shows its cached data
				// or starts a load.
				mWorkspace.scrollToScreen(position);
				changeAdapter(position, true);
			}
		});

		// 屏幕切换监听
		mWorkspace.setOnScreenChangeListener(new WorkspaceView.OnScreenChangeListener()
		{

			@Override
			public void toScreen(int currentScreen)
			{
				// Swiping between screens keeps the menu in sync by clicking the menu entry for
				// the new screen; a disabled entry is left alone.
				View child = mMenu.getChildAt(currentScreen);
				if (child.isEnabled())
					child.performClick();
			}
		});

		// 搜索
		findViewById(R.id.title_search).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						onSearchRequested();
					}
				});

		// 子列表点击监听
		AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Only the software tab opens a detail page; taps on the ringtone list do nothing
				// here.
				int index = mMenu.getCurrentPos();
				if (index == 0)
					ViewUtil.goSoftDetail(FavAct.this,
							(Software) mSoftAdapter.getItem(position));
			}
		};
		mListViews[0].setOnItemClickListener(itemClick);
		mListViews[1].setOnItemClickListener(itemClick);

		// The refresh listeners and the wallpaper click are set up either way; without a login the
		// first load waits for onActivityResult.
		if (!BllData.IsLogin())
		{// 未登录要求先登录
			// The result comes back to onActivityResult, which either starts the first load or
			// finishes this screen.
			startActivityForResult(new Intent(FavAct.this,
					LoginAct.class), REQUEST_LOGIN);
		}
		{
			// 预览壁纸点击事件
			mGridLayout
					.getRefreshableView()
					.setOnItemClickListener(
							new AdapterView.OnItemClickListener()
							{

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id)
								{
									// The preview receives the whole wallpaper list from the
									// adapter's Bll together with the tapped position.
									Intent it = new Intent(FavAct.this,
											PreviewAct.class);
									it.putExtra(PreviewAct.EXTRA_PAPER,
											((BllPaper) mPaperAdapter.getBll()).myPapers);
									it.putExtra(PreviewAct.EXTRA_SELECT_INDEX, position);
									startActivity(it);
								}
							});

			// 设置上下拉刷新
			PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>()
			{

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView)
				{
					onFresh();
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView)
				{
					// Pull-up asks for the next page of the current tab. This listener is shared
					// by both lists, so it handles positions 0 and 2 only, and the page stays null
					// while that tab's adapter has not been created.
					int index = mMenu.getCurrentPos();
					CPage page = null;
					if (index == 0)
					{
						page = mSoftAdapter == null ? null : mSoftAdapter
								.getPage();
					}
					else if (index == 2)
					{
						page = mRingAdapter == null ? null : mRingAdapter
								.getPage();
					}
					new FavTask(FavAct.this, index, page).exec();
				}
			};
			mListViews[0].setOnRefreshListener(refreshListener);
			mListViews[1].setOnRefreshListener(refreshListener);
			mGridLayout
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>()
					{

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<GridView> refreshView)
						{
							onFresh();
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<GridView> refreshView)
						{
							// The grid only shows wallpapers, so only position 1 supplies a page
							// to continue from.
							int index = mMenu.getCurrentPos();
							CPage page = null;
							if (index == 1)
							{
								page = mPaperAdapter == null ? null
										: mPaperAdapter.getPage();
							}
							new FavTask(FavAct.this, index, page).exec();
						}
					});

			// BOTH enables pull-down refresh and pull-up paging on each of the three views.
			mListViews[0].setMode(PullToRefreshBase.Mode.BOTH);
			mListViews[1].setMode(PullToRefreshBase.Mode.BOTH);
			mGridLayout.setMode(PullToRefreshBase.Mode.BOTH);

			// When the user is already logged in, clicking the first menu entry loads the software
			// tab right away.
			if (BllData.IsLogin())
				mMenu.getChildAt(0).performClick();

			showHitIfNeed();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// 关闭播放
		Player.getInstance().stop();
	}

	@Override
	protected void exeLoadTask(int pos, boolean fresh)
	{
		// fresh marks the task as a reload, so setAdapter later replaces the adapter instead of
		// appending to it.
		new FavTask(FavAct.this, pos).setReload(fresh).exec();
	}

	@Override
	protected void changeAdapter(int pos, boolean task)
	{
		// If the tab's adapter already exists, it is attached to its view and the method returns.
		// The load-more footer is shown only when the page reports another page. Otherwise a
		// first-page load starts, but only when task is true.
		switch (pos)
		{
		case 0:
			if (mSoftAdapter != null)
			{
				finishLoad();
				mListViews[0].setAdapter(mSoftAdapter);
				mListViews[0].setFooterVisible(mSoftAdapter.getPage()
						.hasNextPage());
				checkShowAdapter(mSoftAdapter);
				return;
			}
			break;
		case 1:
			if (mPaperAdapter != null)
			{
				finishLoad();
				mGridLayout.getRefreshableView().setAdapter(mPaperAdapter);
				mGridLayout.setFooterVisible(mPaperAdapter.getPage()
						.hasNextPage());
				checkShowAdapter(mPaperAdapter);

				return;
			}
			break;
		case 2:
			if (mRingAdapter != null)
			{
				finishLoad();
				mListViews[1].setAdapter(mRingAdapter);
				mListViews[1].setFooterVisible(mRingAdapter.getPage()
						.hasNextPage());
				checkShowAdapter(mRingAdapter);
				return;
			}
			break;
		}
		if (task)
			exeLoadTask(pos, false);
	}

	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean fresh)
	{
		// A reload or a first result builds a new adapter, and a later page is appended through
		// addBll. For example, pulling up on the ringtone tab with an adapter present appends,
		// while pulling down creates a new RingAdapter.
		switch (position)
		{
		case 0:
			if (mSoftAdapter != null && !fresh)
			{
				mSoftAdapter.addBll(bll);
			}
			else
				mSoftAdapter = new SoftInfoAdapter(FavAct.this,
						(BllSoftware) bll);

			// Ends the pull-to-refresh indicator on the view that started the request.
			mListViews[0].onRefreshComplete();
			break;
		case 1:
			if (mPaperAdapter != null && !fresh)
			{
				mPaperAdapter.addBll(bll);
			}
			else
				mPaperAdapter = new PaperAdapter(FavAct.this,
						(com.solrano.soft.bll.BllPaper) bll);
			mGridLayout.onRefreshComplete();
			break;
		case 2:
			if (mRingAdapter != null && !fresh)
			{
				mRingAdapter.addBll(bll);
			}
			else
				mRingAdapter = new RingAdapter(FavAct.this,
						(com.solrano.soft.bll.BllRing) bll);
			mListViews[1].onRefreshComplete();
			break;
		}
		// For positions 0 to 2 the adapter is non-null by now, so this attaches it to its view
		// rather than starting another load.
		changeAdapter(position, fresh);
	}

	@Override
	public void onFresh()
	{
		super.onFresh();
		// The refresh indicator is shown on the current tab's view; any position other than 0 or 1
		// falls to the ringtone list.
		int index = mMenu.getCurrentPos();
		if (index == 0)
		{
			mListViews[0].setRefreshing();
		}
		else if (index == 1)
		{
			mGridLayout.setRefreshing();
		}
		else
		{
			mListViews[1].setRefreshing();
		}
		// With the reload flag set, the tab's old items are discarded when the result arrives.
		exeLoadTask(index, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_LOGIN)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// A successful login starts the same load as an already logged-in start, by
				// clicking the first menu entry.
				mMenu.getChildAt(0).performClick();
			}
			else
			{
				// Any other result, such as a cancelled login, closes this screen.
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads one page of a tab in the background. The type is the tab position, read back as
	 * mTaskType. mPage is the page to continue from and is null when the task comes from
	 * exeLoadTask.
	 */
	class FavTask extends BaseTask
	{

		/**
		 * Holds the parsed result from doInBackground until onPostExecute hands it to setAdapter.
		 */
		BllXmlPull mBll;
		CPage mPage;

		public FavTask(Context context, int type)
		{
			this(context, type, null);
		}

		public FavTask(Context context, int type, CPage page)
		{
			super(context, type);
			this.mPage = page;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The loading state appears only when the currently selected tab has no items, so
			// paging a populated list keeps its content visible.
			int index = mMenu.getCurrentPos();
			switch (index)
			{
			case 0:
				loadIfEmpty(mSoftAdapter);
				break;
			case 1:
				loadIfEmpty(mPaperAdapter);
				break;
			case 2:
				loadIfEmpty(mRingAdapter);
				break;
			}

		}

		void loadIfEmpty(BaseAdapter adapter)
		{
			if (adapter == null || adapter.getCount() == 0)
			{
				preperLoad();
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			int index = mMenu.getCurrentPos();
			// The loading UI is cleared only if the user is still on the tab this task loaded; the
			// result is stored in the adapter either way.
			if (index == mTaskType)
				finishLoad();

			setAdapter(mBll, mTaskType, mReload);
		}

		@Override
		protected String doInBackground(String... params)
		{
			switch (mTaskType)
			{
			case 0:
				mBll = new BllSoft().getFavList(mContext, mPage);
				break;
			case 1:
				mBll = new BllPaper().getFavPaper(mContext, mPage);
				break;
			case 2:
				mBll = new BllRing().getFavRing(mContext, mPage);
				break;
			}
			return super.doInBackground(params);
		}

	}

	/**
	 * Parses the user's favourite or shared software. Each fav or share element becomes a
	 * Software, and tags outside an element go to the base parser.
	 */
	class BllSoft extends BllSoftware
	{
		private static final long serialVersionUID = 7315638882632432937L;

		public BllSoftware getFavList(Context context, CPage page)
		{
			// All three tabs use the same list URL and differ only in this type value: 1 here, 4
			// for wallpapers and 5 for ringtones.
			String params = "type=1";
			BllSoftware bll = (BllSoftware) BllObject
					.Get(this,
							context,
							mIsShare ? UrlCfg.URL_SHARE_LIST
									: UrlCfg.URL_FAV_LIST,
							params, page);
			// When Get returns null, this instance is returned instead, so setAdapter never
			// receives a null Bll from this path.
			if (bll != null)
				return bll;
			return this;
		}

		@Override
		public void startTag(String tag) throws Exception
		{
			// An opening fav or share tag starts a new item, and the child tags that follow fill
			// its fields until endTag adds it.
			if ("fav".equals(tag) || "share".equals(tag))
			{
				soft = new Software();
			}
			else if (soft != null)
			{
				// Inside an item, tags not listed here are dropped rather than passed to the base
				// parser.
				if ("favname".equals(tag) || "sharename".equals(tag))
					soft.mName = getText();
				else if ("contentid".equals(tag))
				{
					soft.mId = getTextInt();
				}
				else if ("package".equals(tag))
				{
					soft.mPackage = getText();
				}
				else if ("classtid".equals(tag))
				{
					// 分类id不需要
				}
				else if ("vsname".equals(tag))
				{
					soft.mVersion = getText();
				}
				else if ("filesize".equals(tag))
				{
					soft.mSize = getText();
				}
				else if ("icons".equals(tag))
				{
					soft.mIconUrl = getText();
				}
				else if ("downurl".equals(tag))
				{
					soft.mLoadUrl = getText();
				}
			}
			else
				super.startTag(tag);
		}

		@Override
		protected void endTag(String tag) throws Exception
		{
			// Closing the element adds the finished item to mySofts and clears soft, so later tags
			// go back to the base parser.
			if (soft != null && ("fav".equals(tag) || "share".equals(tag)))
			{

				mySofts.add(soft);
				soft = null;
			}
			else
				super.endTag(tag);
		};
	}

	/**
	 * Uses the same parsing scheme as BllSoft for wallpapers, except that unknown tags inside an
	 * item are passed on to the base parser.
	 */
	class BllPaper extends com.solrano.soft.bll.BllPaper
	{
		private static final long serialVersionUID = 179871664632424458L;

		public BllPaper getFavPaper(Context context, CPage page)
		{
			String params = "type=4";
			BllPaper bll = (BllPaper) BllObject
					.Get(this,
							context,
							mIsShare ? UrlCfg.URL_SHARE_LIST
									: UrlCfg.URL_FAV_LIST,
							params, page);
			if (bll != null)
				return bll;
			return this;
		}

		@Override
		public void startTag(String tag) throws Exception
		{
			if ("fav".equals(tag) || "share".equals(tag))
			{
				paper = new WallPaper();
			}
			else if (paper != null)
			{
				if ("favname".equals(tag) || "sharename".equals(tag))
					paper.myName = getText();
				else if ("contentid".equals(tag))
				{
					paper.myId = getTextInt();
				}
				else if ("classtid".equals(tag))
				{
					// classtid is kept here as myPid, whereas the software parser skips it.
					paper.myPid = getTextInt();
				}
				else if ("filesize".equals(tag))
				{
					paper.mySize = getText();
				}
				else if ("icons".equals(tag))
				{
					paper.myMideumImg = getText();
				}
				else if ("downurl".equals(tag))
				{
					paper.myLoadUrl = getText();
				}
				else
					super.startTag(tag);
			}
			else
				super.startTag(tag);
		}

		@Override
		protected void endTag(String tag) throws Exception
		{
			if (paper != null && ("fav".equals(tag) || "share".equals(tag)))
			{

				myPapers.add(paper);
				paper = null;
			}
			else
				super.endTag(tag);
		};
	}

	/**
	 * Ringtone variant of the same parser, collecting its items in myRings; unknown tags inside an
	 * item also go to the base parser.
	 */
	class BllRing extends com.solrano.soft.bll.BllRing
	{
		private static final long serialVersionUID = 4060773378656596605L;

		public BllRing getFavRing(Context context, CPage page)
		{
			String params = "type=5";
			BllRing bll = (BllRing) BllObject
					.Get(this,
							context,
							mIsShare ? UrlCfg.URL_SHARE_LIST
									: UrlCfg.URL_FAV_LIST,
							params, page);
			if (bll != null)
				return bll;
			return this;
		}

		@Override
		public void startTag(String tag) throws Exception
		{
			if ("fav".equals(tag) || "share".equals(tag))
			{
				ring = new Ring();
			}
			else if (ring != null)
			{
				if ("favname".equals(tag) || "sharename".equals(tag))
					ring.myName = getText();
				else if ("contentid".equals(tag))
				{
					ring.myId = getTextInt();
				}
				else if ("classtid".equals(tag))
				{
					ring.myCateId = getTextInt();
				}
				else if ("filesize".equals(tag))
				{
					ring.mySize = getText();
				}
				else if ("icons".equals(tag))
				{
					ring.myCateName = getText();
				}
				else if ("downurl".equals(tag))
				{
					ring.myUrl = getText();
				}
				else
					super.startTag(tag);
			}
			else
				super.startTag(tag);
		}

		@Override
		protected void endTag(String tag) throws Exception
		{
			if (ring != null && ("fav".equals(tag) || "share".equals(tag)))
			{

				myRings.add(ring);
				ring = null;
			}
			else
				super.endTag(tag);
		};
	}

	@Override
	protected void hideContent()
	{
		// The single workspace holds all three tabs, so hiding it hides every tab's content at
		// once.
		mWorkspace.setVisibility(View.GONE);
	}

	@Override
	protected void showContent()
	{
		mWorkspace.setVisibility(View.VISIBLE);
	}
}
