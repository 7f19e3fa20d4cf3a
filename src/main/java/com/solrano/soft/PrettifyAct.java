/*
 * Shows a three-screen browser: two paged grids of Prettify items loaded by PrettifyListTask, and
 * a category list loaded by the inner PFCateTask. A menu bar and a swipeable workspace are kept in
 * step with each other. Selecting a screen calls changeAdapters, which reuses that screen's cached
 * adapter or starts a load. Finished loads come back through setAdapters, which builds or extends
 * the adapter and redraws only if that screen is still selected. Pressing back twice within a set
 * gap exits the app.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.view.MenuBar;
import com.solrano.base.ui.view.WorkspaceView;
import com.solrano.base.utils.UMessage;
import com.solrano.soft.adapter.PFCateAdapter;
import com.solrano.soft.adapter.PrettifyAdapter;
import com.solrano.soft.bean.Prettify;
import com.solrano.soft.bean.RPCate;
import com.solrano.soft.bll.BllPrettify;
import com.solrano.soft.bll.BllRPCate;
import com.solrano.soft.control.ExitThread;
import com.solrano.soft.task.PrettifyListTask;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshGridView;
import com.solrano.soft.view.PullToRefreshListView;

public class PrettifyAct extends NetBaseActivity{
	WorkspaceView mWorkspace;
	PullToRefreshListView mListView;
	/**
	 * Grid screens for menu positions 0 and 1; any position of 2 or more is the category list in
	 * mListView.
	 */
	PullToRefreshGridView[] mGridLayouts;
	MenuBar myMenu;
	
	/**
	 * Cached adapter per grid position, null until that grid's first load returns; mPFAdapter
	 * plays the same role for the category list.
	 */
	PrettifyAdapter[] mAdapters;
	PFCateAdapter mPFAdapter;
	
	public PrettifyAct() {
		this.mType = 3;
	}
	
	@Override
	protected void createView() {
		setContentView(R.layout.act_prettify);
		
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_prettify_02, 0, 0, 0);
		tv.setText(R.string.preffity_title);

		mListView = (PullToRefreshListView)findViewById(R.id.listview);
		// Pull gestures are off for the category list; onFresh still reloads it by calling
		// setRefreshing and starting a PFCateTask with reload set.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		myMenu = (MenuBar)findViewById(R.id.sub_menu);
		myMenu.setBackgroundResource(R.drawable.bg_menu_bar);
		mWorkspace = (WorkspaceView)findViewById(R.id.workspace);
		
		myMenu.setAdapter(getResources().getStringArray(R.array.preffity_menu), R.drawable.btn_menu, false, false);
		myMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				myMenu.setClickedView(view);
				mWorkspace.scrollToScreen(position);
				changeAdapters(true);
			}
		});
		
		mWorkspace.setOnScreenChangeListener(new WorkspaceView.OnScreenChangeListener() {
			@Override
			public void toScreen(int currentScreen) {
				// Swiping the workspace clicks the matching menu child, so the menu selection
				// follows the screen; a disabled child is skipped.
				View v = myMenu.getChildAt(currentScreen);
				if(v.isEnabled()) v.performClick();
			}
		});
		
		mGridLayouts = new PullToRefreshGridView[2];
		mGridLayouts[0] = (PullToRefreshGridView) findViewById(R.id.layout_grid);
		mGridLayouts[1] = (PullToRefreshGridView) findViewById(R.id.layout_grid1);
		mGridLayouts[0].setMode(PullToRefreshBase.Mode.BOTH);
		mGridLayouts[1].setMode(PullToRefreshBase.Mode.BOTH);
		
		mAdapters = new PrettifyAdapter[2];
		
		// Selecting the first item starts grid 0's first load; mTaskListener already exists here
		// because it is a field initialiser.
		myMenu.getChildAt(0).performClick();
		
		AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				Prettify pf = (Prettify) parent.getItemAtPosition(position);
				Intent it = new Intent(PrettifyAct.this, SoftDetailAct.class);
				// The flag tells the detail activity this id belongs to a Prettify item rather
				// than a plain soft entry.
				it.putExtra(SoftDetailAct.EXTRA_SOFT_ID, pf.myId);
				it.putExtra(SoftDetailAct.EXTRA_TYPE_PF, true);
				startActivity(it);
			}
		};
		mGridLayouts[0].getRefreshableView().setOnItemClickListener(itemClick);
		mGridLayouts[1].getRefreshableView().setOnItemClickListener(itemClick);
		
		PullToRefreshBase.OnRefreshListener2<GridView> gridRefresh = new PullToRefreshBase.OnRefreshListener2<GridView>(){
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView){
				onFresh();
			}
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView){
				// Pull-up hands the current adapter's page to the task with reload false, so
				// setAdapters appends through addBll unless ViewUtil.isNeedNew asks for a new
				// adapter. Example: on grid 1 with an adapter, page is mAdapters[1].getPage();
				// before any result, page stays null.
				int index = myMenu.getCurrentPos();
				CPage page = null;
				if(index < 2 && mAdapters[index] != null){
					page = mAdapters[index].getPage();
				}
				new PrettifyListTask(PrettifyAct.this, index, false, page).setTaskListener(mTaskListener).exec();
			}
			
		};
		mGridLayouts[0].setOnRefreshListener(gridRefresh);
		mGridLayouts[1].setOnRefreshListener(gridRefresh);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RPCate cate = (RPCate) parent.getItemAtPosition(position);
				Intent it = new Intent(PrettifyAct.this, SoftListAct.class);
				it.putExtra("bigclass", 3);
				it.putExtra("classid", cate.myId);
				it.putExtra("extramsg", cate.myName);
				startActivity(it);
			}
		});
		
		findViewById(R.id.title_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
				}
		});
	}
	
	/**
	 * With task false, which is the call after a load, it first sets the error view from the
	 * current screen's adapter. If that screen has an adapter, it attaches it and, for a grid,
	 * shows the footer only while the page has a next page. A load starts only when there is no
	 * adapter and task is true.
	 */
	void changeAdapters(boolean task){
		int index = myMenu.getCurrentPos();
		if(!task){
			if(ViewUtil.isShowErrorLoad(index < 2 ? mAdapters[index] : mPFAdapter)){
				showLoadErrorView();
			}else{
				hideLoadErrorView();
			}
		}
		if(index < 2){
			if(mAdapters[index] != null){
				finishLoad();
				mGridLayouts[index].getRefreshableView().setAdapter(mAdapters[index]);
				if(ViewUtil.isShowErrorLoad(mAdapters[index])){
					showLoadErrorView();
				}else{
					hideLoadErrorView();
				}
				mGridLayouts[index].setFooterVisible(mAdapters[index].getPage().hasNextPage());
				return;
			}
		}else{
			if(mPFAdapter != null){
				finishLoad();
				mListView.setAdapter(mPFAdapter);
				if(ViewUtil.isShowErrorLoad(mPFAdapter)){
					showLoadErrorView();
				}else{
					hideLoadErrorView();
				}
				return;
			}
		}
		if(task){
			if(index < 2){
				new PrettifyListTask(this, index, false, null).setTaskListener(mTaskListener).exec();
			}else{
				new PFCateTask(this, index).exec();
			}
		}
	}
	
	BaseTask.TaskListener mTaskListener = new BaseTask.TaskListener(){
		public void onTaskStart(int position, boolean fresh){
			// The loading view appears only while a grid has nothing to show, so paging or
			// reloading keeps existing items visible.
			if(position < 2 && (mAdapters[position] == null || mAdapters[position].getCount() == 0)){
				preperLoad();
			}
		}
		public void onTaskEnd(int position, boolean fresh, Message msg){
			// Every task given this listener is started for a grid position, 0 or 1, so position
			// can index mGridLayouts directly.
			mGridLayouts[position].onRefreshComplete();
			setAdapters((BllXmlPull)msg.obj, position, fresh);
		}
	};
	
	/**
	 * The category adapter is only ever replaced, never appended to. A result for a screen the
	 * user has left is cached without redrawing and shown when changeAdapters next selects that
	 * screen.
	 */
	void setAdapters(BllXmlPull bll, int position, boolean reload){
		if(position < 2){
			if(ViewUtil.isNeedNew(bll, mAdapters[position], reload))
				mAdapters[position] = new PrettifyAdapter(this, (BllPrettify) bll);
			else mAdapters[position].addBll(bll);
		}else{
			if(ViewUtil.isNeedNew(bll, mPFAdapter, reload))
				mPFAdapter = new PFCateAdapter(this, (BllRPCate) bll);
		}
		if(position == myMenu.getCurrentPos()){
			finishLoad();
			changeAdapters(false);
			if(position < 2){
                mGridLayouts[position].invalidate();
            } else {
                mListView.invalidate();
            }
		}
	}
	
	/**
	 * Left empty; this screen loads through changeAdapters, setAdapters and onFresh instead.
	 */
	@Override
	protected void exeLoadTask(int position, boolean fresh) {
	}
	
	/**
	 * doInBackground stores the fetched categories in mBll off the main thread. onPostExecute ends
	 * the pull animation and passes mBll to setAdapters with the base task's mTaskType and mReload
	 * as position and reload flag.
	 */
	class PFCateTask extends BaseTask{
		BllRPCate mBll;
		public PFCateTask(Context context, int position) {
			super(context, position);
		}
		protected void onPreExecute(){
			super.onPreExecute();
			if(mPFAdapter == null || mPFAdapter.getCount() == 0){
				preperLoad();
			}
		}
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			mListView.onRefreshComplete();
			setAdapters(mBll, mTaskType, mReload);
		}
		@Override
		protected String doInBackground(String... params) {
			mBll = new BllRPCate().getPFCate(mContext);
			return super.doInBackground(params);
		}
	};
	
	@Override
	public void onFresh(){
		// Reloads the current screen with no page and reload true, which setAdapters passes on to
		// ViewUtil.isNeedNew.
		int index = myMenu.getCurrentPos();
		if(index < 2){
			mGridLayouts[index].setRefreshing();
			new PrettifyListTask(PrettifyAct.this, index, false, null).setTaskListener(mTaskListener).setReload(true).exec();
		}else{
			mListView.setRefreshing();
			new PFCateTask(PrettifyAct.this, index).setReload(true).exec();
		}
	}
	
	@Override
	protected void changeAdapter(int position, boolean task) {
	}
	
	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean reload) {
	}
	
	@Override
	protected void showContent(){
		// Only the workspace is hidden or shown, so the title and menu bars stay visible around
		// the loading or error view.
		mWorkspace.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void hideContent(){
		mWorkspace.setVisibility(View.GONE);
	}
	
    //事件模块
    //上次按返回键的时间，用于两次按返回键退出
    long mLastKeyDown;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Repeat events from holding the key are ignored, so only separate presses count. Example:
        // a press at time t followed by one within DOUBLE_EXIT_GAP ms exits; a slower second press
        // restarts the window and shows the hint again.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
            long now = System.currentTimeMillis();
            if((now - mLastKeyDown) <= DOUBLE_EXIT_GAP){
                exitSystem();
                //如果有父Activity，则一并结束
                if(getParent() != null && !getParent().isFinishing())
                    getParent().finish();
                //启动线程终止程序
                ExitThread thread=new ExitThread();
                thread.start();
            }else{
                mLastKeyDown = now;
                UMessage.show(PrettifyAct.this, R.string.sys_exit);
            }
            // Back is consumed in both branches, so the default back handling never finishes this
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
