package com.solrano.soft.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Pages through an adapter one full-size page at a time. Only the current page and its two
 * neighbours exist as children; each sits at position * width, and the view scrolls to the current
 * one. Every change of the current page, including setSelection and a data change, is reported
 * to the ViewSwitchListener.
 */
public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		public void onSwitched(View view, int position);
	}

	// A release faster than this (pixels per second) turns the page.
	static final int SNAP_VELOCITY = 600;

	private Adapter mAdapter;
	private int mCurrentIndex;
	// Child views by adapter position
	private SparseArray<View> mPages = new SparseArray<View>();
	private ViewSwitchListener mSwitchListener;
	private Scroller mScroller;
	private VelocityTracker mTracker;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mIsBeingDragged;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Positions may have shifted, so every page is bound again.
			setCurrent(Math.min(mCurrentIndex, mAdapter.getCount() - 1), true);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mSwitchListener = listener;
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		setCurrent(0, false);
	}

	@Override
	public View getSelectedView() {
		return mPages.get(mCurrentIndex);
	}

	@Override
	public void setSelection(int position) {
		setCurrent(position, false);
		scrollTo(mCurrentIndex * getWidth(), 0);
	}

	/**
	 * Keeps the pages at index - 1, index and index + 1. Without rebind, pages already built for
	 * those positions stay; the others are built through the adapter, reusing the views that
	 * dropped out. Then the current page is reported.
	 */
	void setCurrent(int index, boolean rebind) {
		removeAllViewsInLayout();
		mCurrentIndex = Math.max(index, 0);
		int first = Math.max(mCurrentIndex - 1, 0);
		int last = Math.min(mCurrentIndex + 1, mAdapter.getCount() - 1);
		SparseArray<View> old = mPages;
		mPages = new SparseArray<View>();
		if (!rebind) {
			for (int i = first; i <= last; i++) {
				View page = old.get(i);
				if (page != null) {
					mPages.put(i, page);
					old.remove(i);
				}
			}
		}
		int spare = 0;
		for (int i = first; i <= last; i++) {
			if (mPages.get(i) == null) {
				View convert = (spare < old.size()) ? old.valueAt(spare++) : null;
				mPages.put(i, mAdapter.getView(i, convert, this));
			}
		}
		for (int i = 0; i < mPages.size(); i++) {
			View page = mPages.valueAt(i);
			addViewInLayout(page, -1, page.getLayoutParams(), true);
		}
		requestLayout();
		invalidate();
		View current = mPages.get(mCurrentIndex);
		if (current != null && mSwitchListener != null) {
			mSwitchListener.onSwitched(current, mCurrentIndex);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < mPages.size(); i++) {
			int pos = mPages.keyAt(i);
			mPages.valueAt(i).layout(pos * width, 0, (pos + 1) * width, b - t);
		}
		// A new size, or no scroll under way, puts the current page in view.
		if (changed || mScroller.isFinished()) {
			mScroller.abortAnimation();
			scrollTo(mCurrentIndex * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			invalidate();
		}
	}

	void snapToPage(int index) {
		int count = mAdapter.getCount();
		index = Math.max(0, Math.min(index, count - 1));
		int delta = index * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		if (index != mCurrentIndex) {
			setCurrent(index, false);
		}
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float xDiff = Math.abs(ev.getX() - mDownX);
			if (xDiff > mTouchSlop && xDiff > Math.abs(ev.getY() - mDownY)) {
				mIsBeingDragged = true;
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTracker == null) {
			mTracker = VelocityTracker.obtain();
		}
		mTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE: {
			int dx = (int) (mLastX - x);
			mLastX = x;
			int max = (mAdapter.getCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(getScrollX() + dx, max)), 0);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			mTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mTracker.getXVelocity();
			int width = getWidth();
			if (velocityX > SNAP_VELOCITY) {
				snapToPage(mCurrentIndex - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToPage(mCurrentIndex + 1);
			} else {
				snapToPage((getScrollX() + width / 2) / width);
			}
			mTracker.recycle();
			mTracker = null;
			mIsBeingDragged = false;
			break;
		}
		}
		return true;
	}
}
