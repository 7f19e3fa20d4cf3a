/*
 * An activity with three tabs picked from a menu bar. Tab 0 lists soft downloads and tab 2 lists
 * ring downloads, each in a two-group expandable list that reads the shared DownloadManager
 * singleton's recode info for that file type. Tab 1 scans local wallpapers in a background task
 * and shows them in a grid. Taps and long presses on list children open a menu: group 0 gets the
 * unfinished-item menu and other groups get the finished-item menu. A horizontal swipe caught in
 * dispatchTouchEvent puts a row into delete mode.
 */
package com.solrano.soft;

import android.content.Intent;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.FileSeed.FileType;
import com.solrano.base.download.RecodeInfo;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.view.MenuBar;
import com.solrano.base.utils.ULog;
import com.solrano.soft.adapter.ExpandAdapter;
import com.solrano.soft.adapter.PaperLocalAdapter;
import com.solrano.soft.task.PaperScanTask;
import com.solrano.soft.utils.ViewUtil;

import java.util.ArrayList;

public class DownloadManagerAct extends NetBaseActivity {

	public static final String PATH_PAPER = "wallpaper";
	public static final String EXTRA_TYPE = "extratype";
	public static final String PATH_SOFT = "app";
	public static final String PATH_RING = "ring";
	MenuBar mMenu;
	ExpandableListView mExpandView;
	ExpandAdapter mSoftAdapter, mRingAdapter;
	GridView mGridView;
	PaperLocalAdapter mPaperAdapter;
	TextView mPaperTv;
	float mLastX, mLastY;
	int mLastPos;
	/**
	 * The loading indicator is shown only when isfirst is false. When the task ends, msg.obj is
	 * cast to a raw ArrayList and becomes the grid's adapter data, which makes mPaperAdapter
	 * non-null so tab 1 does not scan again.
	 */
	BaseTask.TaskListener mTaskListener = new BaseTask.TaskListener() {

		@Override
		public void onTaskStart(int taskid, boolean isfirst) {
			if (!isfirst)
				preperLoad();
		}
		@Override
		public void onTaskEnd(int taskid, boolean isfirst, Message msg) {
			finishLoad();
			mPaperAdapter = new PaperLocalAdapter(getApplication(),
					(ArrayList) msg.obj);
			mGridView.setAdapter(mPaperAdapter);
		}
	};

	@Override
	protected void createView() {
		setContentView(R.layout.act_dm);
		mMenu = (MenuBar) findViewById(R.id.title_menu);
		mPaperTv = (TextView) findViewById(R.id.text_paper);
		mGridView = (GridView) findViewById(R.id.gridview);
		findViewById(R.id.grid_footer).setVisibility(View.GONE);
		mExpandView = (ExpandableListView) findViewById(R.id.expandablelistview);
		mMenu.setColor(getResources().getColorStateList(R.color.text_manager_color));
		mMenu.setAdapter(getResources().getStringArray(R.array.manager_menu),
				R.drawable.btn_menu_mana);
		mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mMenu.setClickedView(view);
				switch (position) {
				case 0:
					mPaperTv.setVisibility(View.GONE);
					mGridView.setVisibility(View.INVISIBLE);
					mExpandView.setVisibility(View.VISIBLE);
					if (mSoftAdapter == null) {
						mSoftAdapter = new ExpandAdapter(DownloadManagerAct.this,
								FileType.SOFT);
					}
					mExpandView.setAdapter(mSoftAdapter);
					break;

				case 1:
					mPaperTv.setVisibility(View.VISIBLE);
					mGridView.setVisibility(View.VISIBLE);
					mExpandView.setVisibility(View.GONE);
					// mPaperAdapter is only set in onTaskEnd, so clicking tab 1 again before the
					// scan finishes starts a second scan.
					if (mPaperAdapter == null) {
						new PaperScanTask(DownloadManagerAct.this).setTaskListener(
								mTaskListener).exec();
					}
					break;
				default:
					mPaperTv.setVisibility(View.GONE);
					mGridView.setVisibility(View.INVISIBLE);
					mExpandView.setVisibility(View.VISIBLE);
					if (mRingAdapter == null) {
						mRingAdapter = new ExpandAdapter(DownloadManagerAct.this,
								FileType.RING);
					}
					mExpandView.setAdapter(mRingAdapter);
					break;
				}
			}
		});
		// Clamps the extra to 0..2, so 5 becomes 2 and -1 becomes 0. performClick runs the item
		// listener set just above, which is what selects the starting tab.
		int position = getIntent().getIntExtra(EXTRA_TYPE, 0);
		position = Math.min(2, position);
		position = Math.max(0, position);
		mMenu.getChildAt(position).performClick();
		mExpandView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Any tab other than 0 maps to RING; this is reached only while the list is
				// showing, which means tab 0 or 2.
				int index = mMenu.getCurrentPos() == 0 ? FileType.SOFT
						.getTypeValue() : FileType.RING.getTypeValue();
				RecodeInfo ri = DownloadManager.getInstance().mRecodeInfo[index];
				if (groupPosition == 0) {
					showLoadMenu(ri.NotFinishGet(childPosition));
				} else {
					showFinishMenu(ri.FinishGet(childPosition));
				}
				return true;
			}
		});
		mExpandView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						boolean res = false;
						// Converts the flat list position to a packed group/child position. Group
						// header rows give child -1, so they return false and keep the default
						// long-press handling.
						long packedPos = mExpandView
								.getExpandableListPosition(position);
						int group = ExpandableListView
								.getPackedPositionGroup(packedPos);
						int child = ExpandableListView
								.getPackedPositionChild(packedPos);
						if (group != -1 && child != -1) {
							int index = mMenu.getCurrentPos() == 0 ? FileType.SOFT
									.getTypeValue() : FileType.RING.getTypeValue();
							RecodeInfo ri = DownloadManager.getInstance().mRecodeInfo[index];
							if (group == 0) {
								showLoadMenu(ri.NotFinishGet(child));
							} else {
								showFinishMenu(ri.FinishGet(child));
							}
							res = true;
						}
						return res;
					}
				});
		mExpandView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){

			@Override
			public void onGroupExpand(int groupPosition) {
				// 1 - groupPosition works only because there are exactly two groups: expanding
				// group 0 collapses group 1, and the reverse.
				mExpandView.collapseGroup(1 - groupPosition);
			}
			
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> v, View view, int pos, long id) {
				Intent it = new Intent(DownloadManagerAct.this, PreviewAct.class);
				// Passes the whole adapter data list plus the tapped index, so the preview can
				// move through all wallpapers.
				it.putExtra(PreviewAct.EXTRA_URL, mPaperAdapter.mDatas);
				it.putExtra(PreviewAct.EXTRA_SELECT_INDEX, pos);
				startActivity(it);
			}
		});
		// This listener is installed on the singleton. Each adapter is null-checked because its
		// tab may not have been opened yet.
		DownloadManager.getInstance().setTaskDataListener(new DownloadManager.OnTaskDataListener() {
			@Override
			public void onTaskDatavalidate(FileType type) {
				if(type == FileType.SOFT){
					if(mSoftAdapter != null){
						mSoftAdapter.notifyDataSetChanged();
					}
				}else{
					if(type == FileType.RING){
						if(mRingAdapter != null){
							mRingAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}
	
	// A horizontal swipe over a single list child switches that item to delete mode
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		final int action = e.getAction();
		switch(action){
		case MotionEvent.ACTION_DOWN:
			mLastX = x;
			mLastY = y;
			mLastPos = getPositionFromList(x, y);
			break;
		case MotionEvent.ACTION_UP:
			// The threshold is 72 pixels. For example, a down at x=300 and an up at x=200 gives
			// xDiff 100, which counts as a swipe only if the vertical drift stays under 72.
			int xDiff = (int)(mLastX - x);
			int yDiff = (int)(mLastY - y);
			if(Math.abs(xDiff) > 72 && Math.abs(yDiff) < 72){
				int pos = getPositionFromList(x, y);
				// Down and up must land on the same row, and that row must be a child, not a group
				// header.
				if(getChildPos(pos) != -1 && mLastPos == pos){
					final int index = mMenu.getCurrentPos();
					if(index == 0){
						changToDel(mSoftAdapter, pos);
					}else if(index == 2){
						changToDel(mRingAdapter, pos);
					}
					// Turning the up into a cancel stops the list from also treating the swipe as
					// a click.
					e.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
			break;
		}
		return super.dispatchTouchEvent(e);
	}
	int getPositionFromList(float x, float y){
		// Only y is shifted by the list's top before pointToPosition; x is used as given.
		y -= mExpandView.getTop();
		return mExpandView.pointToPosition((int)x, (int)y);
	}
	boolean changToDel(ExpandAdapter adapter, int pos){
		boolean res = false;
		
		long packedPos = mExpandView.getExpandableListPosition(pos);
		int group = ExpandableListView.getPackedPositionGroup(packedPos);
		int child = getChildPos(pos);
		ULog.d(String.format("group %d child %d first %d readlly %d %d", 
				group, child, 
				mExpandView.getFirstVisiblePosition(),
				pos, packedPos));
		// getChildAt takes an index among on-screen rows, so the first visible position is
		// subtracted. For example, pos 12 with first visible 10 gives child 2, which needs more
		// than 2 children showing.
		if(child != -1 && pos >= 0
				&& mExpandView.getChildCount() > pos - mExpandView.getFirstVisiblePosition()){
			View view = mExpandView.getChildAt(
					pos - mExpandView.getFirstVisiblePosition()).
					findViewById(R.id.item_down);
			adapter.changeToDel(view);
			res = true;
		}
		
		return res;
	}
	int getChildPos(int pos){
		long packedPos = mExpandView.getExpandableListPosition(pos);
		return ExpandableListView.getPackedPositionChild(packedPos);
	}
	void showLoadMenu(FileSeed fs) {
		ViewUtil.showDownloadMenu(this, fs);
	}

	void showFinishMenu(FileSeed fs) {
		ViewUtil.showFinishLoadMenu(this, fs);
	}

	@Override
	protected void onResume() {
		super.onResume();
		int index = mMenu.getCurrentPos();
		if (index != 1) {
			// Expands group 0 when anything is still loading and group 1 otherwise; the expand
			// listener then collapses the other group. This is skipped on the wallpaper tab.
			int group = DownloadManager.getInstance().mRecodeInfo[index == 0 ? FileType.SOFT.getTypeValue() : FileType.RING.getTypeValue()]
					.getLoadingListSize() > 0 ? 0 : 1;
			mExpandView.expandGroup(group);
		}
	}

	/**
	 * Left empty, like the next two overrides, so the base class's load hooks do nothing on this
	 * screen.
	 */
	@Override
	protected void changeAdapter(int position, boolean fresh) {
	}

	@Override
	protected void exeLoadTask(int pos, boolean fresh) {
	}

	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean fresh) {
	}

	/**
	 * Only the wallpaper grid is hidden or shown by this method and showContent; the expandable
	 * list is not touched.
	 */
	@Override
	protected void hideContent() {
		mGridView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void showContent() {
		mGridView.setVisibility(View.VISIBLE);
	}


}
