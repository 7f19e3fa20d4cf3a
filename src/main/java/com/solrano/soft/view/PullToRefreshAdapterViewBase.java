package com.solrano.soft.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Base for pull-to-refresh over list-like views. It takes the list's single scroll listener slot
 * and forwards events to the listener set through setOnScrollListener.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> implements
		AbsListView.OnScrollListener {

	private int mSavedLastVisibleIndex = -1;

	static final boolean DEFAULT_SHOW_INDICATOR = true;

	/**
	 * 移动最后一个可见项的监听
	 */
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	protected View mEmptyView;
	private FrameLayout mRefreshableViewHolder;
	private AbsListView.OnScrollListener mOnScrollListener;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
		// Each constructor registers this object as the list's scroll listener; outside listeners
		// go through setOnScrollListener so they do not replace it.
		mRefreshableView.setOnScrollListener(this);

	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshableView.setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, Mode mode) {
		super(context, mode);
		mRefreshableView.setOnScrollListener(this);
	}

	@Override
	public abstract ContextMenu.ContextMenuInfo getContextMenuInfo();

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Check that we have a listener, and that the last visible item is
		// different from last time
		if (null != mOnLastItemVisibleListener) {
			// The last visible position; e.g. first 10 with 5 visible gives 14, and a total of 15
			// fires the listener.
			int lastVisibleItemIndex = firstVisibleItem + visibleItemCount - 1;
			// Check that the last visible item is the second to last (As we
			// will use +1)
			// last visible item, and that the total items is > 0
			if (visibleItemCount > 0 && lastVisibleItemIndex + 1 == totalItemCount
					&& lastVisibleItemIndex != mSavedLastVisibleIndex) {
				// Remembering the index makes the listener fire once per position instead of on
				// every scroll event there.
				mSavedLastVisibleIndex = lastVisibleItemIndex;
				mOnLastItemVisibleListener.onLastItemVisible();
			}
		}

		if (null != mOnScrollListener) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		if (null != mOnScrollListener) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Set the Empty View to be shown over the Adapter View.
	 * 
	 * @param newEmptyView
	 *            - Empty View to show, or null to only remove the current one.
	 */
	public final void setEmptyView(View newEmptyView) {
		// The old empty view is always removed first, so passing null just clears it.
		if (null != mEmptyView) {
			mRefreshableViewHolder.removeView(mEmptyView);
		}
		if (null != newEmptyView) {
			// A clickable empty view consumes touches that would otherwise reach the list beneath
			// it.
			newEmptyView.setClickable(true);

			ViewParent newEmptyViewParent = newEmptyView.getParent();
			// A view can have only one parent; addView would throw IllegalStateException if it
			// still had one.
			if (null != newEmptyViewParent && newEmptyViewParent instanceof ViewGroup) {
				((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
			}
			mRefreshableViewHolder.addView(newEmptyView, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			mEmptyView = newEmptyView;
		}
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void addRefreshableView(Context context, T refreshableView) {
		mRefreshableViewHolder = new FrameLayout(context);
		mRefreshableViewHolder.addView(refreshableView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// The holder, not the list, is laid out by the base class; height 0 with weight 1 gives it
		// the leftover space, and the empty view stacks over the list inside it.
		addViewInternal(mRefreshableViewHolder, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f));
	}

	@Override
	protected void handleStyledAttributes(TypedArray a) {
	}

	/**
	 * @returns Return True if the Adapter View is scrolled to the top
	 */
	@Override
	protected boolean isReadyForPullDown() {
		return isFirstItemVisible();
	}

	/**
	 * @return Return True if the Adapter View is scrolled to the bottom
	 */
	@Override
	protected boolean isReadyForPullUp() {
		return isLastItemVisible();
	}

	/**
	 * 最顶部
	 * 
	 * @return Whether the first item is visible.
	 */
	private boolean isFirstItemVisible() {
		// No adapter or an empty adapter never counts as scrolled to the top.
		if (isContentEmpty()) {
			return false;
		} else {
			if (mRefreshableView.getFirstVisiblePosition() == 0) {
				final View firstVisibleChild = mRefreshableView.getChildAt(0);
				if (firstVisibleChild != null) {
					// Position 0 must be showing with its top at or below the list's top, not
					// scrolled partly off.
					return firstVisibleChild.getTop() >= mRefreshableView.getTop();
				}
			}
		}
		return false;
	}

	/**
	 * @return Whether the last item is visible.
	 */
	private boolean isLastItemVisible() {
		if (isContentEmpty()) {
			return false;
		} else {
			final int count = mRefreshableView.getCount();
			final int lastVisiblePosition = mRefreshableView.getLastVisiblePosition();

			if (lastVisiblePosition == count - 1) {
				// getChildAt takes an index among the visible children, so the adapter position is
				// turned into an offset from the first visible one.
				final int childIndex = lastVisiblePosition - mRefreshableView.getFirstVisiblePosition();
				final View lastVisibleChild = mRefreshableView.getChildAt(childIndex);
				if (lastVisibleChild != null) {
					return lastVisibleChild.getBottom() <= mRefreshableView.getBottom();
				}
			}
		}

		return false;
	}

	@Override
	public boolean isContentEmpty() {
		Adapter adapter = mRefreshableView.getAdapter();
		return adapter == null || adapter.isEmpty();
	}
}
