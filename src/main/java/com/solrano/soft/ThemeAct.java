/*
 * Shows a theme catalogue as two pull-to-refresh lists inside a swipeable workspace, one list for
 * each menu bar position, and opens a software list when a theme is tapped. The menu and the
 * workspace drive each other: a menu click scrolls the workspace and switches the adapter, and a
 * screen change clicks the matching menu item. ThemeTask loads a position's data and hands it to
 * setAdapter, which stores it in that position's mAdapters slot and binds it through changeAdapter
 * only if that position is still selected. Leaving the app takes two back presses within
 * DOUBLE_EXIT_GAP.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.view.MenuBar;
import com.solrano.base.ui.view.WorkspaceView;
import com.solrano.base.ui.view.WorkspaceView.OnScreenChangeListener;
import com.solrano.base.utils.UMessage;
import com.solrano.soft.adapter.ThemeAdapter;
import com.solrano.soft.bean.Theme;
import com.solrano.soft.bll.BllTheme;
import com.solrano.soft.control.ExitThread;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshBase.OnRefreshListener;
import com.solrano.soft.view.PullToRefreshListView;

/**
 * 主题库
 * 
 * 
 */
public class ThemeAct extends NetBaseActivity
{
	/**
	 * Index 0 and 1 match both the menu positions and the workspace screens, and mAdapters uses
	 * the same index; a null adapter slot means that position has not loaded yet.
	 */
	PullToRefreshListView[] mListViews;
	ThemeAdapter[] mAdapters;
	MenuBar mMenu;
	WorkspaceView mWorkspace;
	/**
	 * Time of the last back press that was not a repeat; it starts at 0, so the first press only
	 * shows the exit hint.
	 */
	long mLastKeyDown;

	public ThemeAct()
	{
		mType = 2;
	}

	@Override
	protected void createView()
	{
		setContentView(R.layout.act_theme);
		// Only two lists exist, so every position passed to changeAdapter, setAdapter or ThemeTask
		// must be 0 or 1.
		mListViews = new PullToRefreshListView[2];
		mListViews[0] = (PullToRefreshListView) findViewById(R.id.listview);
		mListViews[1] = (PullToRefreshListView) findViewById(R.id.listview1);
		mWorkspace = (WorkspaceView) findViewById(R.id.workspace);
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_theme_02, 0,
			0, 0);
		tv.setText(R.string.theme_title);
		mMenu = (MenuBar) findViewById(R.id.sub_menu);
		mMenu.setBackgroundResource(R.drawable.bg_menu_bar);
		mMenu.setAdapter(getResources().getStringArray(R.array.theme_menu),
			R.drawable.btn_menu, false, false);
		mMenu.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
			{
				mMenu.setClickedView(view);
				mWorkspace.scrollToScreen(position);
				// Passing true lets changeAdapter start a first load when this position has no
				// adapter yet.
				changeAdapter(position, true);
			}
		});
		findViewById(R.id.title_search).setOnClickListener(
			new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					onSearchRequested();
				}
			});
		mWorkspace.setOnScreenChangeListener(new OnScreenChangeListener()
		{
			@Override
			public void toScreen(int currentScreen)
			{
				// A swipe clicks the matching menu child, so the adapter switch runs through the
				// menu's own click handling; a missing or disabled child leaves the selection
				// unchanged.
				View view = mMenu.getChildAt(currentScreen);
				if (view != null && view.isEnabled())
					view.performClick();
			}
		});
		OnItemClickListener itemClick = new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
			{
				// The theme's id and name go to SoftListAct together with bigclass 4.
				Theme theme = (Theme) parent.getItemAtPosition(position);
				Intent it = new Intent(ThemeAct.this, SoftListAct.class);
				it.putExtra("bigclass", 4);
				it.putExtra("classid", theme.myId);
				it.putExtra("extramsg", theme.myName);
				startActivity(it);
			}
		};
		mListViews[0].setOnItemClickListener(itemClick);
		mListViews[1].setOnItemClickListener(itemClick);
		// Both lists share this listener, and onFresh reloads whichever position the menu has
		// selected.
		OnRefreshListener<ListView> refreshListener = new OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				onFresh();
			}
		};
		mListViews[0].setOnRefreshListener(refreshListener);
		mListViews[1].setOnRefreshListener(refreshListener);
		// Slots fill lazily in setAdapter once a load returns.
		mAdapters = new ThemeAdapter[2];
	}

	@Override
	protected void exec()
	{
		super.exec();
		// Clicking the first menu item selects position 0, scrolls to it and starts its first load
		// through changeAdapter.
		mMenu.getChildAt(0).performClick();
	}

	@Override
	protected void exeLoadTask(int pos, boolean fresh)
	{
		// A null page asks for the first page, and fresh becomes the task's reload flag, which
		// reaches setAdapter later.
		new ThemeTask(this, pos, null).setReload(fresh).exec();
	}

	@Override
	protected void changeAdapter(int pos, boolean task)
	{
		// A cached adapter is rebound, and the footer shows only while its page reports a next
		// page; without a cache a load starts only when task is true.
		if (mAdapters[pos] != null)
		{
			mListViews[pos].setAdapter(mAdapters[pos]);
			mListViews[pos].setFooterVisible(mAdapters[pos].getPage()
				.hasNextPage());
			checkShowAdapter(mAdapters[pos]);
		}
		else if (task)
		{
			exeLoadTask(pos, false);
		}
	}

	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean fresh)
	{
		// oldPos stays 0 when a new adapter replaces the old one, so a replaced list is not
		// scrolled back.
		int oldPos = 0;
		if (ViewUtil.isNeedNew(bll, mAdapters[position], fresh))
		{
			mAdapters[position] = new ThemeAdapter(this, (BllTheme) bll,
				position != 0);
		}
		else
		{
			// The first visible row is saved before the new page is appended, so it can be
			// restored after the rebind.
			oldPos = mListViews[position].getRefreshableView()
				.getFirstVisiblePosition();
			mAdapters[position].addBll(bll);
		}
		// A load for a position the user has left is kept but not shown; changeAdapter binds it
		// once that position is selected again.
		int index = mMenu.getCurrentPos();
		if (index == position)
		{
			changeAdapter(index, false);
			mListViews[index].invalidate();
			if (oldPos != 0)
				mListViews[index].getRefreshableView().setSelection(oldPos);
		}
	}

	@Override
	protected void hideContent()
	{
		mWorkspace.setVisibility(View.GONE);
	}

	@Override
	protected void showContent()
	{
		mWorkspace.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFresh()
	{
		int index = mMenu.getCurrentPos();
		// Shows the refresh indicator on the selected list, then reloads it with fresh set, so the
		// result replaces the list rather than being appended.
		mListViews[index].setRefreshing();
		exeLoadTask(index, true);
	}

	class ThemeTask extends BaseTask
	{
		/**
		 * Maps the task type to the sort value sent to getTheme: position 0 sends 1 and position 1
		 * sends 2.
		 */
		final int[] sorts =
		{ 1, 2 };
		CPage mPage;
		BllTheme mBll;

		public ThemeTask(Context context, int sort, CPage page)
		{
			super(context, sort);
			mPage = page;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The loading view appears only when the position has nothing to show, so refreshing a
			// filled list keeps its rows visible.
			if (mAdapters[mTaskType] == null
				|| mAdapters[mTaskType].getCount() == 0)
				preperLoad();
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			finishLoad();
			mListViews[mTaskType].onRefreshComplete();
			setAdapter(mBll, mTaskType, mReload);
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Runs off the UI thread; onPostExecute then reads mBll on the UI thread.
			mBll = new BllTheme().getTheme(mContext, sorts[mTaskType], mPage);
			return super.doInBackground(params);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handle = false;
		// Repeat events from a held back key go to the superclass instead of counting as a second
		// press.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			long now = System.currentTimeMillis();
			// For example, a press at time t followed by a press at t plus DOUBLE_EXIT_GAP or less
			// exits; a later second press only restarts the window.
			if (now - mLastKeyDown <= DOUBLE_EXIT_GAP)
			{
				exitSystem();
				// When this activity has a parent, the parent is finished as well unless it is
				// already finishing.
				if (getParent() != null && !getParent().isFinishing())
					getParent().finish();
				(new ExitThread()).start();
			}
			else
			{
				mLastKeyDown = now;
				UMessage.show(this, R.string.sys_exit);
			}
			handle = true;
		}
		else
			handle = super.onKeyDown(keyCode, event);
		return handle;
	}
}
