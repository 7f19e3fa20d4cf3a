/*
 * Main category screen. It loads the software and game categories together in one task and shows
 * them in a two-part pull-to-refresh list, with buttons that open the software, game, ringtone and
 * wallpaper screens. Loading starts from exec, runs again on pull or onFresh, and ends in
 * showAdapter, which rebuilds the adapter and keeps the previous lists when a load returns
 * nothing. Picking a category opens the category list screen with the item's parent id, class id
 * and name, and two back presses within DOUBLE_EXIT_GAP exit.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.task.BaseTask;
import com.solrano.base.utils.UMessage;
import com.solrano.soft.adapter.BaseMultiAdapter;
import com.solrano.soft.adapter.CateTwoAdapter;
import com.solrano.soft.bean.CateItem;
import com.solrano.soft.bll.BllCate;
import com.solrano.soft.control.ExitThread;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshListView;

/**
 * 分类主界面
 */
public class CateAct extends NetBaseActivity {
	PullToRefreshListView mListView;
	CateTwoAdapter mAdapter;
	
	public CateAct() {
		mType = 1;
	}

	@Override
	protected void createView() {
		setContentView(R.layout.act_cate);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cate_02, 0, 0, 0);
		tv.setText(R.string.cate_title_text);
		
		findViewById(R.id.title_search).setOnClickListener(mClickListener);
		findViewById(R.id.cate_soft).setOnClickListener(mClickListener);
		findViewById(R.id.cate_game).setOnClickListener(mClickListener);
		findViewById(R.id.cate_ring).setOnClickListener(mClickListener);
		findViewById(R.id.cate_paper).setOnClickListener(mClickListener);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				onFresh();
			}
		});
	}
	
	@Override
	protected void exec() {
		super.exec();
		exeLoadTask();
	}

	protected void exeLoadTask(int type, boolean reload) {
		// The type argument is not used; every load fetches both category lists, with reload
		// passed to the task.
		new CateTask(this).setReload(reload).exec();
	}
	
	/**
	 * Left empty; this screen builds its adapter only in showAdapter.
	 */
	protected void changeAdapter(int position, boolean reload) {
	}
	
	protected void setAdapter(BllXmlPull bll, int position, boolean reload) {
	}

	@Override
	protected void hideContent() {
		mListView.setVisibility(View.GONE);
	}
	
	@Override
	protected void showContent() {
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFresh() {
		// Shows the list's refresh indicator, then forces a reload; super.onFresh is not called
		// here.
		mListView.setRefreshing();
		exeLoadTask(0, true);
	}

	class CateTask extends BaseTask {
		BllCate mSoftBll, mGameBll;

		public CateTask(Context act) {
			super(act, -2);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The full loading view appears only when the list is still empty; during a refresh
			// the old rows stay visible under the pull indicator.
			if (mListView.isContentEmpty()) {
				preperLoad();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The two lists are fetched one after the other, and mReload carries the reload flag
			// into both fetches.
			mSoftBll = new BllCate().getSoftCate(mContext, null, mReload);
			mGameBll = new BllCate().getGameCate(mContext, null, mReload);
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Clears the loading view and closes the pull indicator before showing whatever was
			// fetched.
			finishLoad();
			mListView.onRefreshComplete();
			showAdapter(mSoftBll, mGameBll, mReload);
		}
	}

	void showAdapter(BllCate softBll, BllCate gameBll, boolean reload) {
		if (mAdapter != null) {
			// A null or empty result for either list falls back to the current adapter's list for
			// that side, so a failed refresh keeps the old data; getBll(true) is the software side
			// and getBll(false) the game side. With no adapter yet, the results are used as they
			// are.
			if (softBll == null || softBll.isEmpty()) {
				softBll = mAdapter.getBll(true);
			}
			if (gameBll == null || gameBll.isEmpty()) {
				gameBll = mAdapter.getBll(false);
			}
		}
		mAdapter = new CateTwoAdapter(this, softBll, gameBll);
		mAdapter.setOnItemClickListener(new BaseMultiAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseMultiAdapter adapter, View v, int px,
					int py) {
				CateItem item = (CateItem) adapter.getItem(px, py);
				Intent intent = new Intent(CateAct.this,
						SoftCateListAct.class);
				// The same extra keys are used by the buttons below, but those buttons pass only
				// bigclass.
				intent.putExtra("bigclass", item.parentId);
				intent.putExtra("classid", item.classId);
				intent.putExtra("extramsg", item.className);
				CateAct.this.startActivity(intent);
			}
		});
		mListView.setAdapter(mAdapter);
		
		int state = mAdapter.getNetRequestState();
		// State 0 shows the empty view, -1 leaves the list as it is, and any other value shows the
		// load error view.
		if (state == 0) {
			showEmptyView();
		} else if (state != -1) {
			showLoadErrorView();
		}
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cate_soft:
				Intent it = new Intent(CateAct.this, SoftCateListAct.class);
				// The soft button passes bigclass 1 and the game button passes 2, with no classid
				// or extramsg.
				it.putExtra("bigclass", 1);
				CateAct.this.startActivity(it);
				break;
			case R.id.cate_game:
				Intent it1 = new Intent(CateAct.this, SoftCateListAct.class);
				it1.putExtra("bigclass", 2);
				CateAct.this.startActivity(it1);
				break;
			case R.id.cate_paper:
				CateAct.this.startActivity(new Intent(CateAct.this, WallPaperAct.class));
				break;
			case R.id.cate_ring:
				CateAct.this.startActivity(new Intent(CateAct.this, RingAct.class));
				break;
			case R.id.title_search:
				onSearchRequested();
				break;
			default:
				break;
			}
		}
	};

	long mLastKeyDown;
	/**
	 * Only a back press that is not a repeat is handled here, and it is always consumed; other
	 * keys go to the superclass. With a gap of G ms, a press at time t records t and shows the
	 * exit hint; a second press by t + G exits, and a later one just records the new time.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			long now = System.currentTimeMillis();
			if (now - mLastKeyDown <= DOUBLE_EXIT_GAP) {
				exitSystem();
				
				//结束父Activity
				if (getParent() != null && !getParent().isFinishing()) {
					getParent().finish();
				}
				
				//启动退出线程
				ExitThread et = new ExitThread();
				et.start();
			} else {
				mLastKeyDown = now;
				UMessage.show(this, R.string.sys_exit);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
