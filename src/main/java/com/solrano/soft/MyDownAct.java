/*
 * Shows a pull-to-refresh list of software fetched by BllSoftware.getMyload, and only for a
 * logged-in user. Loading begins in exec, which either runs the task or sends the user to login; a
 * failed or cancelled login closes the screen. Pulling down reloads with no page, and pulling up
 * passes the adapter's current page. Every result goes through MyTask.onPostExecute into
 * setAdapter, which builds or extends the adapter and lets the base class choose the content,
 * empty or error view.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.account.LoginAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.task.BaseTask;
import com.solrano.soft.adapter.SoftInfoAdapter;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshListView;

public class MyDownAct extends NetBaseActivity{
	static final int REQUEST_LOGIN=999;
	PullToRefreshListView mListView;
	SoftInfoAdapter mAdapter;
	
	@Override
	protected void createView() {
		setContentView(R.layout.act_netemple);
		((TextView)findViewById(R.id.title_text)).setText(R.string.md_title);
		ImageButton ib=(ImageButton) findViewById(R.id.title_search);
		ib.setImageResource(R.drawable.ic_down);
		ib.setBackgroundResource(R.drawable.item_list_selector);
		findViewById(R.id.sub_menu).setVisibility(View.GONE);
		
		mListView=(PullToRefreshListView) findViewById(R.id.listview);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		findViewById(R.id.title_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyDownAct.this, DownloadManagerAct.class));
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Software sw=(Software) parent.getItemAtPosition(position);
				ViewUtil.goSoftDetail(MyDownAct.this, sw);
			}
		});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				onFresh();
			}
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no adapter yet, a null page is passed, the same as on a first load.
				new MyTask(MyDownAct.this,mAdapter==null?null:mAdapter.getPage()).exec();
			}
		});
	}
	
	@Override
	protected void exec() {
		super.exec();
		if(BllData.IsLogin()){
			exeLoadTask();
		}else{
			// The answer comes back under REQUEST_LOGIN and is handled in onActivityResult.
			startActivityForResult(new Intent(this, LoginAct.class),REQUEST_LOGIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==REQUEST_LOGIN){
			// Login is checked again, not just the result code; anything else finishes the screen.
			if(resultCode==RESULT_OK && BllData.IsLogin()){
				new MyTask(MyDownAct.this,null).exec();
			}else{
				finish();
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onFresh() {
		super.onFresh();
		exeLoadTask(0, true);
	}
	
	protected void exeLoadTask(int pos, boolean fresh) {
		new MyTask(this,null).setReload(fresh).exec();
	}
	
	/**
	 * The footer follows the page's hasNextPage. With no adapter, a load runs only when task is
	 * true.
	 */
	protected void changeAdapter(int pos, boolean task) {
		if(mAdapter!=null){
			mListView.setAdapter(mAdapter);
			mListView.setFooterVisible(mAdapter.getPage().hasNextPage());
			checkShowAdapter(mAdapter);
		}else{
			if(task){
				exeLoadTask();
			}
		}
	}
	
	protected void setAdapter(BllXmlPull bll, int position, boolean reload) {
		int oldPos=0;
		// When the existing adapter is extended, the first visible row is saved, because
		// changeAdapter sets the adapter again and the position is restored after that. Row 0
		// needs no restore.
		if(ViewUtil.isNeedNew(bll, mAdapter, reload)){
			mAdapter=new SoftInfoAdapter(this, (BllSoftware)bll);
		}else{
			oldPos=mListView.getRefreshableView().getFirstVisiblePosition();
			mAdapter.addBll(bll);
		}
		changeAdapter();
		if(oldPos!=0)mListView.getRefreshableView().setSelection(oldPos);
	}

	@Override
	protected void hideContent() {
		mListView.setVisibility(View.GONE);
	}

	@Override
	protected void showContent() {
		mListView.setVisibility(View.VISIBLE);
	}

	class MyTask extends BaseTask{
		BllSoftware mBll;
		CPage mPage;
		
		public MyTask(Context context,CPage page) {
			super(context);
			mPage=page;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The full loading view appears only while nothing is listed, so paging in more rows
			// keeps the current list visible.
			if(mAdapter==null || mAdapter.getCount()==0)preperLoad();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The pull indicator ends and content is shown before setAdapter, whose
			// checkShowAdapter may still swap in the empty or error view.
			mListView.onRefreshComplete();
			finishLoad();
			setAdapter(mBll, 0, mReload);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// mBll is filled here and read by onPostExecute.
			mBll=new BllSoftware().getMyload(mContext,mPage);
			return super.doInBackground(params);
		}
	}

	
}
