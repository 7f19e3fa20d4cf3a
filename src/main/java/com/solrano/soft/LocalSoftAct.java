/*
 * Shows three local package lists on swipeable screens tied to a menu bar: user-installed apps
 * with system apps filtered out, package files found by scanning external storage, and the joined
 * lists from AppInstallManager's getMoveSDSoft and getMoveInnerSoft. Menu clicks and screen swipes
 * both lead into changeAdapter, which attaches a cached adapter or starts a MyTask to build one.
 * Each MyTask gathers its list on a background thread and hands it to setAdapter on the UI thread.
 * Install, uninstall and move callbacks from AppInstallManager patch the cached adapters or reload
 * screen 2, and the listener is removed in onDestroy.
 */
package com.solrano.soft;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.ui.view.MenuBar;
import com.solrano.base.ui.view.WorkspaceView;
import com.solrano.soft.adapter.SoftSimpleAdapter;
import com.solrano.soft.bean.AppInfo;
import com.solrano.soft.control.AppReceiver;
import com.solrano.soft.utils.AppInstallManager;
import com.solrano.soft.utils.AppUtil;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalSoftAct extends NetBaseActivity implements AppInstallManager.OnAppChangeListener {
	// 左、中、右侧页面的ListView.
	PullToRefreshListView[] mListViews;
	// 工作区控件
	WorkspaceView mWorkview;
	// 主菜单
	MenuBar mMenu;
	// app 卸载、安装的广播
	AppReceiver mAppReceiver;
	// 三个请求模块的adapter
	SoftSimpleAdapter[] mAdapters;
	/**
	 * True while a MyTask for screen 1 is walking external storage; onFresh reads it to avoid
	 * starting a second scan. It is set and cleared on the task's background thread.
	 */
	boolean mLocalScan;

	@Override
	protected void createView() {
		setContentView(R.layout.act_local);

		TextView tv = (TextView) findViewById(R.id.title_text);
		findViewById(R.id.title_search).setVisibility(View.INVISIBLE);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logo_default,
				0, 0, 0);
		tv.setText(R.string.local_title);
		mMenu = (MenuBar) findViewById(R.id.sub_menu);
		mMenu.setBackgroundResource(R.drawable.bg_menu_bar);
		mMenu.setAdapter(getResources().getStringArray(R.array.local_menu),
				R.drawable.btn_menu, false, false);

		mWorkview = (WorkspaceView) findViewById(R.id.workspace);

		mListViews = new PullToRefreshListView[3];
		mListViews[0] = (PullToRefreshListView) findViewById(R.id.listview);
		mListViews[1] = (PullToRefreshListView) findViewById(R.id.listview1);
		mListViews[2] = (PullToRefreshListView) findViewById(R.id.listview2);

		mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				mMenu.setClickedView(view);
				mWorkview.scrollToScreen(pos);
				// Screens share indices with menu items, so pos selects the list view, the adapter
				// slot and the load case in MyTask alike.
				changeAdapter(pos, true);
			}
		});
		mWorkview.setOnScreenChangeListener(new WorkspaceView.OnScreenChangeListener() {
			@Override
			public void toScreen(int currentScreen) {
				// A swipe is routed through the same menu click path, so the highlighted item and
				// the adapter follow the visible screen; a disabled item leaves both unchanged.
				View view = mMenu.getChildAt(currentScreen);
				if (view.isEnabled()) {
					view.performClick();
				}
			}
		});

		PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				onFresh();
			}
		};
		// All three lists share one listener; onFresh picks the screen to reload from the menu's
		// current position, not from refreshView.
		for (PullToRefreshListView listview : mListViews) {
			listview.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			listview.setOnRefreshListener(refreshListener);
		}
		// 注册安装、卸载应用的监听
		AppInstallManager.getInstance().registerAppListener(this);

		// The array must exist before the click below, because that click runs changeAdapter,
		// which indexes it; clicking item 0 loads the installed list as the opening screen.
		mAdapters = new SoftSimpleAdapter[3];
		mMenu.getChildAt(0).performClick();
	}

	@Override
	protected void onDestroy() {
		AppInstallManager.getInstance().unRegisterAppListener(this);
		super.onDestroy();
	}

	@Override
	public void addApp(AppInfo apk) {
		// Adapters stay null until their screen has loaded once, so updates for screens never
		// opened are skipped.
		if (mAdapters[0] != null)
			mAdapters[0].addItem(apk);
		// An install can change what screen 2 lists, so it is rebuilt as well.
		moveApp(apk);
	}

	@Override
	public void removeApp(AppInfo apk) {
		if (mAdapters[0] != null)
			mAdapters[0].removeItem(apk);
		if (mAdapters[2] != null)
			mAdapters[2].removeItem(apk);
		// Screen 1 lists package files rather than installed apps, so its items are kept and only
		// redrawn.
		if (mAdapters[1] != null)
			mAdapters[1].notifyDataSetChanged();
	}

	@Override
	public void moveApp(AppInfo apk) {
		if (mAdapters[2] != null) {
			// Rebuilds the whole list with fresh set to true, so the current rows stay on screen
			// without the loading view until the result arrives.
			exeLoadTask(2, true);
		}
	}

	@Override
	protected void hideContent() {
		mWorkview.setVisibility(View.GONE);
	}

	@Override
	protected void showContent() {
		mWorkview.setVisibility(View.VISIBLE);
	}

	@Override
	protected void changeAdapter(int pos, boolean task) {
		if (mAdapters[pos] != null) {
			mListViews[pos].setAdapter(mAdapters[pos]);
			mAdapters[pos].notifyDataSetChanged();
			// Only screen 1 with an empty adapter falls through to a new load, so an empty scan is
			// retried when its tab is chosen. For example, pos 0 with an adapter returns here,
			// while pos 1 with zero items and task true reaches exeLoadTask(1, false).
			if (pos == 1 && mAdapters[pos].isEmpty())
				;
			else
				return;
		}
		if (task)
			exeLoadTask(pos, false);
	}

	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean fresh) {
	}

	protected void setAdapter(List<AppInfo> list, int position, boolean fresh) {
		mListViews[position].onRefreshComplete();
		// An empty result replaces the adapter only on the first load, so a refresh that finds
		// nothing keeps the old items; task is false here, so no further load starts.
		if (mAdapters[position] == null || !list.isEmpty()) {
			mAdapters[position] = new SoftSimpleAdapter(this, list, position);
			changeAdapter(position, false);
		}
	}

	@Override
	protected void exeLoadTask(int position, boolean fresh) {
		MyTask task = new MyTask(this, position);
		// Set before execute: onPreExecute reads it to keep a refreshed list on screen.
		task.mFresh = fresh;
		task.execute(fresh);
	}

	@Override
	public void onFresh() {
		int index = mMenu.getCurrentPos();
		// 如果在扫描的时候再去扫描，可能出错，所以这里屏蔽掉
		// 并且不将正在刷新的文本显示
		if (index != 1 || !mLocalScan) {
			mListViews[index].setRefreshing();
			exeLoadTask(index, true);
		}
	}

	class MyTask extends AsyncTask<Boolean, Object, List<AppInfo>> {
		private Activity mContext;
		private int mPos;
		private boolean mFresh;

		public MyTask(Activity context, int pos) {
			mContext = context;
			mPos = pos;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A refresh keeps the current list visible, so the full loading state is shown only
			// for first loads.
			if (!mFresh) {

				preperLoad();
			}
		}

		@Override
		protected void onPostExecute(List<AppInfo> result) {
			super.onPostExecute(result);
			finishLoad();
			setAdapter(result, mPos, mFresh);
		}

		@Override
		protected List<AppInfo> doInBackground(Boolean... params) {
			// This is the same value exeLoadTask already stored; onPostExecute passes it on to
			// setAdapter.
			mFresh = params[0];
			List<AppInfo> result = new ArrayList<AppInfo>();
			switch (mPos) {
			case 0:
				List<AppInfo> list = AppInstallManager.getInstance()
						.getInstanllApps();
				// 过滤掉系统应用
				for (AppInfo ai : list) {
					// Keeps only entries whose flags lack the system bit.
					if ((ai.mFlag & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
						result.add(ai);
					}
				}
				break;
			case 1:
				mLocalScan = true;
				// Storage is scanned only when it is mounted; otherwise screen 1 receives an empty
				// list.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED))
					scanFile(Environment.getExternalStorageDirectory(), result);
				mLocalScan = false;
				break;
			case 2:
				List<AppInfo> list2 = AppInstallManager.getInstance()
						.getMoveSDSoft();
				result.addAll(list2);
				list2 = AppInstallManager.getInstance().getMoveInnerSoft();
				result.addAll(list2);
				break;
			}
			return result;
		}

		private void scanFile(File file, List<AppInfo> list) {
			// Covers a plain file passed in as the root; directories are walked in the branch
			// below.
			if (file.isFile()) {
				if (file.getName().endsWith(".apk")) {
					AppInfo apk = AppUtil.getUnInstallInfo(mContext,
							file.getAbsolutePath());
					if (apk != null) {
						publishProgress(apk);
						list.add(apk);
					}
				}
			} else {
				File[] files = file.listFiles();
				// listFiles returns null for a directory it cannot read, which is then skipped
				// like an empty one.
				if (files != null && files.length != 0) {
					for (File f : files) {
						if (f.isFile()) {
							// endsWith is case-sensitive, so a name ending in upper-case .APK is
							// not matched.
							if (f.getName().endsWith(".apk")) {
								AppInfo apk = AppUtil.getUnInstallInfo(
										mContext, f.getAbsolutePath());
								// Files that AppUtil cannot parse yield null and are left out.
								if (apk != null) {
									publishProgress(apk);
									list.add(apk);
								}
							}
						} else if (f.isDirectory()) {
							// The walk is depth-first: packages in a subdirectory are appended
							// before the remaining entries of the current directory.
							scanFile(f, list);
						}
					}
				}
			}
		}
	}
}
