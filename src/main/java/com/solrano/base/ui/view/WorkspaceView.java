package com.solrano.base.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Horizontal pager: every child is one screen as large as this view, laid out side by side.
 * scrollToScreen and a horizontal swipe move to a screen, and the listener hears of every change
 * of the current screen.
 */
public class WorkspaceView extends ViewGroup implements PageSwiper.Pages {

	public interface OnScreenChangeListener {
		public void toScreen(int currentScreen);
	}

	private int mCurrentScreen;
	private PageSwiper mSwiper;
	private OnScreenChangeListener mListener;

	public WorkspaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSwiper = new PageSwiper(this, this);
	}

	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		mListener = listener;
	}

	public void scrollToScreen(int whichScreen) {
		mSwiper.scrollTo(whichScreen);
		if (whichScreen != mCurrentScreen) {
			mCurrentScreen = whichScreen;
			if (mListener != null) {
				mListener.toScreen(whichScreen);
			}
		}
	}

	public int getPageCount() {
		return getChildCount();
	}

	public int getCurrentPage() {
		return mCurrentScreen;
	}

	public void snapToPage(int page) {
		scrollToScreen(page);
	}

	@Override
	public void computeScroll() {
		mSwiper.computeScroll();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mSwiper.measurePages();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		mSwiper.layout(changed, width);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mSwiper.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mSwiper.onTouchEvent(ev);
	}
}
