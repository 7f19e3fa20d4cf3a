/*
 * Provides a search screen that runs either a software search or, when the starting intent sets
 * the search-type extra, a wallpaper search. A query from the text box, a hot keyword or a voice
 * result is saved to the history word store and then fetched. SoftTask fetches software results,
 * and the inner PaperSearch task fetches wallpaper results. Software results pass through
 * mTaskListener into setAdapter for the pull-up list, while PaperSearch applies wallpaper results
 * to the grid itself. Both paths share mAdapter and mySearchKey: a new search clears mAdapter, the
 * first page builds a fresh adapter and later pages are appended to it.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.window.SimpleDialog;
import com.solrano.base.utils.UObjectIO;
import com.solrano.soft.adapter.BaseBllAdapter;
import com.solrano.soft.adapter.PaperAdapter;
import com.solrano.soft.adapter.SoftInfoAdapter;
import com.solrano.soft.adapter.WordCompleteAdapter;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bean.WallPaper;
import com.solrano.soft.bll.BllHotKey;
import com.solrano.soft.bll.BllPaper;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.db.Historyword;
import com.solrano.soft.task.HotKeyTask;
import com.solrano.soft.task.SoftTask;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.KeywordsFlow;
import com.solrano.soft.view.PullToRefreshBase;
import com.solrano.soft.view.PullToRefreshGridView;
import com.solrano.soft.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SearchAct extends NetBaseActivity {
	/**
	 * Boolean intent extra: true selects wallpaper search, while absent or false selects software
	 * search.
	 */
	public final static String EXTRAL_SEARCH_TYPE="searchtype";
	private AutoCompleteTextView mSearchView;
	private Historyword mHistoryword;
	private WordCompleteAdapter mWordAdapter;
	private PullToRefreshListView mListView;// 列表结果
	private PullToRefreshGridView mGridLayout;
	private TextView mHitView;
	private KeywordsFlow mKeyView;// 热词
	/**
	 * Last submitted query. Paging and refresh reuse it rather than the current box text, so
	 * typing without submitting does not change what further pages load.
	 */
	String mySearchKey;
	boolean mIsPaper;
	/**
	 * Adapter of the current result set: a SoftInfoAdapter in software mode or a PaperAdapter in
	 * wallpaper mode. It is null between submitting a search and its first page arriving.
	 */
	BaseBllAdapter mAdapter;

	@Override
	protected void createView() {
		setContentView(R.layout.act_search);
		mIsPaper=getIntent().getBooleanExtra(EXTRAL_SEARCH_TYPE, false);
		mKeyView = (KeywordsFlow) findViewById(R.id.keysview);
		mHitView = (TextView) findViewById(R.id.text);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mGridLayout=(PullToRefreshGridView) findViewById(R.id.layout_grid);
		mListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mGridLayout.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mSearchView = (AutoCompleteTextView) findViewById(R.id.edit);
		findViewById(R.id.button).setOnClickListener(mClickListener);
		findViewById(R.id.button1).setOnClickListener(mClickListener);
		mKeyView.setOnItemClickListener(mKeywordClick);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Software sw = (Software) parent.getItemAtPosition(position);
				ViewUtil.goSoftDetail(SearchAct.this, sw);
			}
		});
		// Hands the preview the whole loaded wallpaper list from the adapter's BllPaper, plus the
		// tapped position so the preview can start there. The cast relies on wallpaper mode, where
		// mAdapter is a PaperAdapter.
		mGridLayout.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
				Intent it=new Intent(SearchAct.this,PreviewAct.class);
				WallPaper paper=(WallPaper)parent.getItemAtPosition(position);
				it.putExtra(PreviewAct.EXTRA_PAPER, ((BllPaper) mAdapter.getBll()).myPapers);
				it.putExtra(PreviewAct.EXTRA_SELECT_INDEX, position);
				startActivity(it);
			}
		});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				onFresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Passes the adapter's current page so the task continues from it; while no first
				// page has arrived, mAdapter is null and the pull is ignored.
				if(mAdapter!=null)
					new SoftTask(SearchAct.this, mySearchKey,
						mAdapter.getPage()).setTaskListener(mTaskListener).exec();
			}
		});
		mGridLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				onFresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				if(mAdapter!=null)
					new PaperSearch(SearchAct.this, mAdapter.getPage()).exec();
			}
		});
	}

	@Override
	protected void exec() {
		mHistoryword = new Historyword();
		mWordAdapter = new WordCompleteAdapter(this, mHistoryword);
		mSearchView.setAdapter(mWordAdapter);
		// Hot keywords are read only from a cache and only in software mode, so wallpaper search
		// leaves the keyword cloud empty.
		if(!mIsPaper){
			BllHotKey bll = BllHotKey.readCache();
			if (bll != null && !bll.isEmpty()) {
				mKeyView.setKeyWord(bll.myKeys);
				mKeyView.go2Show(2);
			}
		}
	}
	
	@Override
	protected void exeLoadTask(int pos, boolean fresh) {
		String key = mSearchView.getText().toString();

		// Blank input is ignored: nothing is saved to history and no task starts.
		if (!TextUtils.isEmpty(key)) {
			hideSoftInput();
			mySearchKey = key;
			mHistoryword.insertWord(key);
			// Clearing the adapter makes the task start handlers show the loading state and keeps
			// pull-up paging idle until the new first page arrives.
			mAdapter=null;
			if(mIsPaper){
				new PaperSearch(this, null)
				.setReload(fresh)
				.exec();
			}else{
				new SoftTask(this, key, null)
				.setReload(fresh)
				.setTaskListener(mTaskListener).exec();
			}
		}
	}

	void hideSoftInput() {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
	}

	/**
	 * Left empty: this screen rebuilds its adapter in setAdapter or PaperSearch instead.
	 */
	@Override
	protected void changeAdapter(int pos, boolean task) {
	}

	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean fresh) {
		// A null result or a page number of 1 or less starts a new result set. A null result still
		// gets an adapter and a hit line showing a total of 0.
		if (bll == null||bll.mPage.getP()<=1) {
			mAdapter=new SoftInfoAdapter(SearchAct.this,(BllSoftware)bll);
			mListView.setAdapter(mAdapter);
			mListView.setFooterVisible(mAdapter.getPage().hasNextPage());
			mHitView.setText(String.format(getString(R.string.search_result),
					mySearchKey, bll == null ? 0 : bll.mPage.getTotal()));
			checkShowAdapter(mAdapter);
		} else {
			// Later pages are appended and the list jumps to the first new row: with 20 rows shown
			// and page 2 arriving, oldPos is 20, so row 20 is selected.
			int oldPos=mAdapter.getCount();
			mAdapter.addBll(bll);
			mAdapter.notifyDataSetChanged();
			mListView.setFooterVisible(mAdapter.getPage().hasNextPage());
			mListView.invalidate();
			mListView.getRefreshableView().setSelection(oldPos);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from this screen's voice request are used. The top-ranked match is appended
		// to the text already in the box, and no search starts until the user submits.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SPEAKER) {  
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if(matches.size()>0){
				mSearchView.append(matches.get(0));
			}
		}
	}

	static final int REQUEST_CODE_SPEAKER = 1;
	
	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button:
				// Speech input launches only if some installed activity handles the
				// recognize-speech intent. Otherwise a cached voice-software record from
				// HotKeyTask, if present and non-empty, is offered for download with its size in
				// the prompt.
				PackageManager pm = getPackageManager();
				List<ResolveInfo> activities = pm.queryIntentActivities(
						new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
				if (activities.size() > 0) {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "");

					startActivityForResult(intent, REQUEST_CODE_SPEAKER);
				}else{
					final HotKeyTask.BllVoice bll=(HotKeyTask.BllVoice)UObjectIO.readObject(HotKeyTask.getVoiceCachePath());
					if(bll!=null&&!bll.isEmpty()){
						SimpleDialog sd=new SimpleDialog(SearchAct.this);
						sd.setTitle(getString(R.string.hit));
						sd.setContentText(String.format(getString(R.string.down_hit), bll.mySoftware.mSize));
						sd.setDialogOnClickListener(new SimpleDialog.DialogClickListener() {
							@Override
							public boolean OnButtonClick(boolean isOk) {
								if(isOk){
									DownloadManager.getInstance().downLoad(SearchAct.this, 
											bll.mySoftware.mLoadUrl, "", 
											FileSeed.FileType.SOFT, "", "", "");
								}
								return true;
							}
						}).show();
					}
				}
				break;
			case R.id.button1:
				exeLoadTask();
				break;
			}
		}

	};

	BaseTask.TaskListener mTaskListener = new BaseTask.TaskListener() {

		@Override
		public void onTaskStart(int type, boolean isRefresh) {
			// The loading state appears only when no results are on screen, so appending a page
			// does not blank the list.
			if (mAdapter == null||mAdapter.getCount()==0) {
				preperLoad();
			}
		}

		@Override
		public void onTaskEnd(int type, boolean isRefresh, Message msg) {
			// The refresh indicator and loading state are closed before the result is applied,
			// even when msg.obj is null.
			mListView.onRefreshComplete();
			finishLoad();
			setAdapter((BllXmlPull) msg.obj, 0, isRefresh);
		}
		
	};

	/**
	 * Wallpaper search for mySearchKey that applies its own result to the grid instead of going
	 * through mTaskListener. A null page is passed for a new search or refresh; the adapter's
	 * current page is passed when loading more.
	 */
	class PaperSearch extends BaseTask{
		BllPaper mBll;
		CPage mPage;
		public PaperSearch(Context context, CPage page) {
			super(context);
			mPage=page;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mAdapter==null||mAdapter.getCount()==0){
				preperLoad();
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mGridLayout.onRefreshComplete();
			finishLoad();
			// A null result only ends the loading state and leaves the grid unchanged.
			if(mBll!=null){
				if(mBll.mPage.getP()<=1){
					mAdapter=new PaperAdapter(SearchAct.this,mBll);
					mGridLayout.getRefreshableView().setAdapter(mAdapter);
					mGridLayout.setFooterVisible(mAdapter.getPage().hasNextPage());
					mHitView.setText(String.format(getString(R.string.search_result),
							mySearchKey, mBll.mPage.getTotal()));
				}else{
					int oldPos=mAdapter.getCount();
					mAdapter.addBll(mBll);
					mGridLayout.setFooterVisible(mAdapter.getPage().hasNextPage());
					mGridLayout.invalidate();
					mGridLayout.getRefreshableView().setSelection(oldPos);
				}
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			// mBll set here is what onPostExecute applies to the grid.
			mBll = new BllPaper().getSearchPaper(mContext, mySearchKey, mPage);
			return super.doInBackground(params);
		}
	}
	
	View.OnClickListener mKeywordClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Fills the box with the tapped hot keyword, moves the cursor to its end and submits
			// it the same way as the search button.
			String word = ((TextView) v).getText().toString();
			mSearchView.setText(word);
			mSearchView.setSelection(word.length());
			exeLoadTask();
		}

	};

	@Override
	protected void hideContent() {
		// The grid is made INVISIBLE rather than GONE, matching the back-key handler.
		mKeyView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mHitView.setVisibility(View.GONE);
		mGridLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void showContent() {
		mHitView.setVisibility(View.VISIBLE);
		// Only the result view for the current mode is shown; the keyword cloud stays hidden while
		// results are up.
		if(mIsPaper)
			mGridLayout.setVisibility(View.VISIBLE);
		else
			mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFresh() {
		// Re-runs the last submitted query with no page and without adding to history. Before any
		// search has been submitted it does nothing.
		if (!TextUtils.isEmpty(mySearchKey)) {
			if(mIsPaper){
				new PaperSearch(this, null).exec();
			}else{
				new SoftTask(SearchAct.this, mySearchKey, null).setTaskListener(
						mTaskListener).exec();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs = false;
		// Back pressed while results are shown (keyword cloud hidden) returns to the keyword view
		// and consumes the event. In every other case, including key repeats, the default handling
		// applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (mKeyView.getVisibility() == View.GONE) {
				finishLoad();
				mListView.setVisibility(View.GONE);
				mGridLayout.setVisibility(View.INVISIBLE);
				mHitView.setVisibility(View.GONE);
				mKeyView.setVisibility(View.VISIBLE);
				rs = true;
			}
		}

		if (!rs)
			rs = super.onKeyDown(keyCode, event);

		return rs;
	}

}
