/*
 * Vertical container that reveals a load-more footer when the user drags up past the end of its
 * list. A 1px head view is added as child 0 with topMargin -1, and making that margin more
 * negative pulls every later child upward so the footer below the list slides into view. Touch
 * handling intercepts a drag only at the list's end or while the footer is partly shown, moves the
 * margin by finger travel and clamps it, and a fling that reaches the end snaps the footer fully
 * open. changeFooterState closes the footer, sets its look, and locks all pulling when given a
 * state other than 0 or 1.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.utils.ULog;

public class ExpendGridView extends LinearLayout {

	int mTouchSlop;
	public AbsListView mAbsListView;
	private static final int PULL_UP_STATE = 1;
	int mPullState;
	boolean mLock;
	int mFooterHeight;
	int mLastMotionY;
	private View mFooterView;
	private View mHeadView;
	boolean mFooterFlag;

	public ExpendGridView(Context context) {
		this(context, null);
	}

	public ExpendGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mHeadView = new View(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 1);
		// A margin of -1 hides the 1px head and is the resting offset; -(mFooterHeight + 1) is
		// fully open.
		lp.topMargin = -1;
		addView(mHeadView, lp);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mFooterView = findViewById(R.id.grid_footer);
		// Before layout the measured height is usually 0, so the footer is measured by hand and
		// then pinned to that exact height, which fixes the pull range.
		mFooterHeight = mFooterView.getMeasuredHeight();
		if (mFooterHeight <= 1) {
			measureView(mFooterView);
			mFooterHeight = mFooterView.getMeasuredHeight();
		}
		mFooterView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, mFooterHeight));
		// Child 0 is the head view added in init, so the first inflated child must be the list.
		mAbsListView = (AbsListView) getChildAt(1);
		mAbsListView.setOnScrollListener(new OnScrollListener() {
			int mScrollState;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Acts only after an upward drag has set mFooterFlag, during a fling that reached
				// the last item with its bottom inside this view. The -9999 is clamped to the full
				// open offset, e.g. -61 for a 60px footer.
				if (mFooterFlag && mScrollState == SCROLL_STATE_FLING
						&& (firstVisibleItem + visibleItemCount) == totalItemCount) {
					View lastChild = mAbsListView.getChildAt(mAbsListView
							.getChildCount() - 1);
					if (lastChild != null
							&& lastChild.getBottom() <= getHeight()) {
						changeHeadViewTop(-9999);
					}
				}
			}

		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Uses raw screen Y, so the footer shifting this view does not distort the drag distance.
		int y = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			if (isRefreshViewScroll(deltaY)) {
				// While locked, the drag is left to the list.
				if (!mLock) {
					return true;
				}
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			// Moves only past the touch slop, and only in pull-up state or while the footer is
			// still partly shown. mLastMotionY is reset after each applied step, so deltaY is the
			// travel since that step.
			if (Math.abs(deltaY) > mTouchSlop
					&& (mPullState == PULL_UP_STATE || getHeadTop() < -1)) {
				changeHeadViewTop(deltaY);
				mLastMotionY = y;
			}
			break;

		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	public void changeFooterState(int state) {
		View prog = mFooterView.findViewById(R.id.progress);
		TextView tv = (TextView) mFooterView.findViewById(R.id.text);
		// A positive full-height shift always clamps to -1 and clears the pull state, closing the
		// footer. It runs before mLock is updated, so it has no effect while the view is still
		// locked.
		changeHeadViewTop(mFooterHeight + 1);
		switch (state) {
		case 0:
			mLock = false;
			mFooterView.setEnabled(true);
			mFooterView.setVisibility(View.VISIBLE);
			prog.setVisibility(View.GONE);
			tv.setText(R.string.layout_more);
			break;
		case 1:
			mLock = false;
			mFooterView.setEnabled(false);
			mFooterView.setVisibility(View.VISIBLE);
			prog.setVisibility(View.VISIBLE);
			tv.setText(R.string.layout_load);
			break;
		//没有数据
		default:
			// Any state other than 0 or 1 hides the footer and locks the view, which stops
			// interception and makes changeHeadViewTop a no-op until state 0 or 1 is set.
			mFooterView.setVisibility(View.GONE);
			mLock = true;
			break;
		}
	}

	/**
	 * Keeps topMargin within [-(mFooterHeight + 1), -1]. With a 60px footer, -30 plus -50 gives -80
	 * <= -61, so it becomes -61. Returns -1 when locked.
	 */
	private int changeHeadViewTop(int margin) {
		int ret = -1;
		ULog.d(String.format("lock:%s margin:%d", mLock, margin));
		if (!mLock) {
			LinearLayout.LayoutParams lp = (LayoutParams) mHeadView
					.getLayoutParams();
			if (lp.topMargin + margin <= -(mFooterHeight + 1)) {
				lp.topMargin = -(mFooterHeight + 1);
			} else if (lp.topMargin + margin > -1) {
				lp.topMargin = -1;
				mPullState = 0;
			} else {
				lp.topMargin += margin;
			}
			mHeadView.setLayoutParams(lp);
			invalidate();
			ret = lp.topMargin;
		}
		return ret;
	}

	// 是否由本控件拦截滑动事件
	private boolean isRefreshViewScroll(int deltaY) {
		boolean ret = true;
		// Finger moving down while the footer is partly shown: intercept so the drag can close it.
		if (deltaY > 0 && Math.abs(getHeadTop()) > 1) {
			mFooterFlag = false;
		} else if (deltaY < 0) {
			// Finger moving up: intercept only when the last item is shown and its bottom fits
			// within this view; an empty list is never intercepted.
			View lastChild = mAbsListView.getChildAt(mAbsListView.getChildCount() - 1);
			mFooterFlag = true;
			if (lastChild == null) {
				ret = false;
			} else if (lastChild.getBottom() <= getHeight()
					&& mAbsListView.getLastVisiblePosition() == mAbsListView.getCount() - 1) {
				mPullState = PULL_UP_STATE;
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	private int getHeadTop() {
		return ((LinearLayout.LayoutParams) mHeadView.getLayoutParams()).topMargin;
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		// Width is measured against an unspecified zero-size parent. Height is exact when the
		// layout params give a positive height, otherwise unspecified so the child reports its
		// natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

}
