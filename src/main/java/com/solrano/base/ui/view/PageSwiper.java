package com.solrano.base.ui.view;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The horizontal swipe of a pager whose pages are as wide as the view and sit side by side
 * (WorkspaceView, ViewFlow): a sideways drag scrolls, a release turns to the next or previous
 * page when fast, else to the nearest one.
 */
public class PageSwiper {

	public interface Pages {
		public int getPageCount();

		public int getCurrentPage();

		public void snapToPage(int page);
	}

	// A release faster than this (pixels per second) turns to the next or previous page.
	static final int SNAP_VELOCITY = 600;

	private final ViewGroup mView;
	private final Pages mPages;
	private final Scroller mScroller;
	private VelocityTracker mTracker;
	private int mTouchSlop;
	private float mLastX;
	private float mDownX;
	private float mDownY;
	private boolean mIsBeingDragged;

	public PageSwiper(ViewGroup view, Pages pages) {
		mView = view;
		mPages = pages;
		mScroller = new Scroller(view.getContext());
		mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
	}

	/** Scrolls from where the view is to the given page. */
	public void scrollTo(int page) {
		int delta = page * mView.getWidth() - mView.getScrollX();
		mScroller.abortAnimation();
		mScroller.startScroll(mView.getScrollX(), 0, delta, 0, Math.abs(delta));
		mView.invalidate();
	}

	/** For onMeasure, after the view has measured itself: every page takes the view's whole size. */
	public void measurePages() {
		int w = View.MeasureSpec.makeMeasureSpec(mView.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
		int h = View.MeasureSpec.makeMeasureSpec(mView.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
		for (int i = 0; i < mView.getChildCount(); i++) {
			mView.getChildAt(i).measure(w, h);
		}
	}

	/** For onLayout: a new size, or no scroll under way, puts the current page in view. */
	public void layout(boolean changed, int width) {
		if (changed || mScroller.isFinished()) {
			mScroller.abortAnimation();
			mView.scrollTo(mPages.getCurrentPage() * width, 0);
		}
	}

	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mView.scrollTo(mScroller.getCurrX(), 0);
			mView.invalidate();
		}
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float xDiff = Math.abs(ev.getX() - mDownX);
			// Only a move that is more sideways than up or down becomes a swipe.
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
			int max = (mPages.getPageCount() - 1) * mView.getWidth();
			mView.scrollTo(Math.max(0, Math.min(mView.getScrollX() + dx, max)), 0);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			mTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mTracker.getXVelocity();
			int width = mView.getWidth();
			int current = mPages.getCurrentPage();
			if (velocityX > SNAP_VELOCITY && current > 0) {
				mPages.snapToPage(current - 1);
			} else if (velocityX < -SNAP_VELOCITY && current < mPages.getPageCount() - 1) {
				mPages.snapToPage(current + 1);
			} else {
				mPages.snapToPage((mView.getScrollX() + width / 2) / width);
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
