package com.solrano.base.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: every child is one screen as large as this view, laid out side by side.
 * scrollToScreen and a horizontal swipe move to a screen, and the listener hears of every change
 * of the current screen.
 */
public class WorkspaceView extends ViewGroup {

	public interface OnScreenChangeListener {
		public void toScreen(int currentScreen);
	}

	// A release faster than this (pixels per second) turns to the next or previous screen.
	static final int SNAP_VELOCITY = 600;

	private int mCurrentScreen;
	private Scroller mScroller;
	private VelocityTracker mTracker;
	private int mTouchSlop;
	private float mLastX;
	private float mDownX;
	private float mDownY;
	private boolean mIsBeingDragged;
	private OnScreenChangeListener mListener;

	public WorkspaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		mListener = listener;
	}

	public void scrollToScreen(int whichScreen) {
		int delta = whichScreen * getWidth() - getScrollX();
		mScroller.abortAnimation();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		if (whichScreen != mCurrentScreen) {
			mCurrentScreen = whichScreen;
			if (mListener != null) {
				mListener.toScreen(whichScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			invalidate();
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
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// A new size, or no scroll under way, puts the current screen in view.
		if (changed || mScroller.isFinished()) {
			mScroller.abortAnimation();
			scrollTo(mCurrentScreen * width, 0);
		}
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
			int max = (getChildCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(getScrollX() + dx, max)), 0);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			mTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mTracker.getXVelocity();
			int width = getWidth();
			if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
				scrollToScreen(mCurrentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
				scrollToScreen(mCurrentScreen + 1);
			} else {
				scrollToScreen((getScrollX() + width / 2) / width);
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
