/*
 * Keeps at most three page views as children, keyed by adapter position in mPages. setCurrent
 * rebuilds that window on every adapter set, selection, snap or data change. Touch handling,
 * measuring of the pages and animated scrolling are handed to a PageSwiper, which reads the page
 * count and current page back through the Pages methods.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.solrano.base.ui.view.PageSwiper;

/**
 * Pages through an adapter one full-size page at a time. Only the current page and its two
 * neighbours exist as children; each sits at position * width, and the view scrolls to the current
 * one. Every change of the current page, including setSelection and a data change, is reported
 * to the ViewSwitchListener.
 */
public class ViewFlow extends AdapterView<Adapter> implements PageSwiper.Pages {

	public interface ViewSwitchListener {
		public void onSwitched(View view, int position);
	}

	private Adapter mAdapter;
	private int mCurrentIndex;
	// Child views by adapter position
	private SparseArray<View> mPages = new SparseArray<View>();
	private ViewSwitchListener mSwitchListener;
	private PageSwiper mSwiper;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Positions may have shifted, so every page is bound again.
			setCurrent(Math.min(mCurrentIndex, mAdapter.getCount() - 1), true);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSwiper = new PageSwiper(this, this);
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
		// Setting an adapter always starts at page 0 and reports it.
		setCurrent(0, false);
	}

	@Override
	public View getSelectedView() {
		return mPages.get(mCurrentIndex);
	}

	@Override
	public void setSelection(int position) {
		setCurrent(position, false);
		// Jumps straight to the page with no animation; snapToPage animates through the swiper.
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
		// Example: index 5 of 6 pages keeps positions 4 and 5 only, and index 0 keeps 0 and 1.
		int last = Math.min(mCurrentIndex + 1, mAdapter.getCount() - 1);
		SparseArray<View> old = mPages;
		mPages = new SparseArray<View>();
		if (!rebind) {
			for (int i = first; i <= last; i++) {
				View page = old.get(i);
				if (page != null) {
					mPages.put(i, page);
					// Removing kept pages from old leaves it holding only the views that dropped
					// out, which become the spare convert views below.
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
			// addViewInLayout adds each child without a layout request of its own; the single
			// requestLayout below follows.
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
		mSwiper.measurePages();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < mPages.size(); i++) {
			int pos = mPages.keyAt(i);
			// Example: with width 480, page 2 spans x 960 to 1440, which is where the scroll
			// position for page 2 points.
			mPages.valueAt(i).layout(pos * width, 0, (pos + 1) * width, b - t);
		}
		mSwiper.layout(changed, width);
	}

	@Override
	public void computeScroll() {
		mSwiper.computeScroll();
	}

	public int getPageCount() {
		return mAdapter.getCount();
	}

	public int getCurrentPage() {
		return mCurrentIndex;
	}

	public void snapToPage(int index) {
		mSwiper.scrollTo(index);
		// setCurrent, and with it the listener, runs only when the page actually changes.
		if (index != mCurrentIndex) {
			setCurrent(index, false);
		}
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
