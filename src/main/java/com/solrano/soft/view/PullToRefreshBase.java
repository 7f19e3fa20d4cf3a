/*
 * Turns vertical drags into scrolls of this whole layout. onInterceptTouchEvent picks a direction
 * once the drag passes the touch slop at a ready edge, onTouchEvent follows the finger at half
 * speed, and a release past the header or footer height calls startRefresh. mRefreshing is set by
 * startRefresh or setRefreshing and cleared only by onRefreshComplete; in between it blocks new
 * pulls and footer taps, so every load must end with onRefreshComplete. Scrolling is animated by a
 * Scroller stepped in computeScroll.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Vertical wrapper: the FreshLayout header sits above the top edge (hidden by a negative top
 * padding), the refreshable view fills the middle, and the "more" FooterLayout sits below it while
 * setFooterVisible(true). Pulling down at the top shows the header and refreshes; pulling up at the
 * bottom, or tapping the footer, asks for the next page.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	// The content moves half as far as the finger.
	static final float FRICTION = 2.0f;
	static final int PULL_DOWN = 1;
	static final int PULL_UP = -1;

	protected T mRefreshableView;
	private FreshLayout mHeaderLayout;
	private FooterLayout mFooterLayout;
	private int mHeaderHeight;
	/**
	 * This is the default when no mode is passed to a constructor.
	 */
	private Mode mMode = Mode.PULL_DOWN_TO_REFRESH;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private Scroller mScroller;
	private int mTouchSlop;
	private float mInitialMotionY;
	// 0 while no pull is in progress, else PULL_DOWN or PULL_UP
	private int mPullDirection;
	/**
	 * Whether the drag has passed the header height; it is kept so the header's label changes only
	 * when that threshold is crossed.
	 */
	private boolean mReleaseReady;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		super(context);
		mMode = mode;
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context);
		mHeaderLayout = new FreshLayout(context);
		// The header is added first so it is the top child, the one the negative top padding
		// hides.
		addViewInternal(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		// Runs during construction, before a subclass's own field initializers, so
		// createRefreshableView must not rely on them.
		mRefreshableView = createRefreshableView(context, attrs);
		addRefreshableView(context, mRefreshableView);
		mFooterLayout = new FooterLayout(context);
		// Hidden at first, which also keeps canPullUp false until setFooterVisible(true).
		mFooterLayout.setVisibility(View.GONE);
		mFooterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mRefreshing && canPullUp()) {
					startRefresh(PULL_UP);
				}
			}
		});
		addViewInternal(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		onInitFinish();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public abstract boolean isContentEmpty();

	/**
	 * Nothing calls it: R declares no styleable for this view.
	 */
	protected void handleStyledAttributes(TypedArray a) {
	}

	protected void addRefreshableView(Context context, T refreshableView) {
		// Zero height with weight 1 gives the refreshable view all the height the header and
		// footer leave.
		addViewInternal(refreshableView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f));
	}

	protected final void addViewInternal(View child, ViewGroup.LayoutParams params) {
		// Calls the LinearLayout addView directly, appending at index -1, so subclass overrides of
		// addView are not involved.
		super.addView(child, -1, params);
	}

	/**
	 * Runs once the header, the refreshable view and the footer are in place. The header is
	 * measured here and moved above the top edge.
	 */
	protected void onInitFinish() {
		mHeaderLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderLayout.getMeasuredHeight();
		// The top padding becomes minus the header height, lifting the header just out of view;
		// bottom and side padding are kept.
		setPadding(getPaddingLeft(), -mHeaderHeight, getPaddingRight(), getPaddingBottom());
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
	}

	public final void setFooterVisible(boolean visible) {
		mFooterLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the header in its refreshing state without calling a listener; the screens call it
	 * from the loads their listeners start.
	 */
	public final void setRefreshing() {
		mRefreshing = true;
		mHeaderLayout.preperFresh();
		// A negative scroll position moves the content down, so scrolling to -mHeaderHeight brings
		// the whole header into view.
		smoothScrollTo(-mHeaderHeight);
	}

	/**
	 * Ends any refresh or next-page load: header and footer go back to their idle states. Safe to
	 * call when nothing is loading.
	 */
	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeaderLayout.reset();
		mFooterLayout.pullToPull();
		smoothScrollTo(0);
	}

	private boolean canPullDown() {
		return mMode == Mode.PULL_DOWN_TO_REFRESH || mMode == Mode.BOTH;
	}

	/**
	 * A next page is asked for only while the "more" footer shows.
	 */
	private boolean canPullUp() {
		return (mMode == Mode.PULL_UP_TO_REFRESH || mMode == Mode.BOTH)
				&& mFooterLayout.getVisibility() == View.VISIBLE;
	}

	private void startRefresh(int direction) {
		mRefreshing = true;
		if (direction == PULL_DOWN) {
			mHeaderLayout.preperFresh();
			smoothScrollTo(-mHeaderHeight);
		} else {
			mFooterLayout.preperFresh();
			// A pull-up is scrolled back to 0, where a shown footer already sits at the bottom.
			smoothScrollTo(0);
		}
		// Only one listener is called; the two-method listener wins when both are set.
		if (mOnRefreshListener2 != null) {
			if (direction == PULL_DOWN) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		} else if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a load runs, touches go to the content as usual.
		if (mRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionY = ev.getY();
			mPullDirection = 0;
			mReleaseReady = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mInitialMotionY;
			// The drag must go past the slop toward an edge the subclass reports ready; smaller or
			// blocked drags leave the content scrolling normally.
			if (dy > mTouchSlop && canPullDown() && isReadyForPullDown()) {
				mPullDirection = PULL_DOWN;
			} else if (dy < -mTouchSlop && canPullUp() && isReadyForPullUp()) {
				mPullDirection = PULL_UP;
			}
			break;
		}
		// Once a pull starts, the rest of the gesture comes to onTouchEvent.
		return mPullDirection != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPullDirection == 0) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			// Example: a finger 180 px below its start gives distance 90, which is past the
			// release point for an 80 px header.
			int distance = (int) ((ev.getY() - mInitialMotionY) / FRICTION);
			if (mPullDirection == PULL_DOWN) {
				distance = Math.max(distance, 0);
				boolean ready = distance >= mHeaderHeight;
				if (ready != mReleaseReady) {
					mReleaseReady = ready;
					if (ready) {
						mHeaderLayout.pullTorelase(true);
					} else {
						mHeaderLayout.pullToPull(true);
					}
				}
			} else {
				// Pull-up distances stay zero or negative, so scrollTo gets a positive y and the
				// content moves up.
				distance = Math.min(distance, 0);
			}
			scrollTo(0, -distance);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			int direction = mPullDirection;
			// Release needs the scroll to reach the header height for a pull-down, or the footer's
			// height for a pull-up.
			int threshold = (direction == PULL_DOWN) ? mHeaderHeight : mFooterLayout.getHeight();
			mPullDirection = 0;
			// A cancelled gesture never refreshes; it springs back and resets the header.
			if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(getScrollY()) >= threshold) {
				startRefresh(direction);
			} else {
				mHeaderLayout.reset();
				smoothScrollTo(0);
			}
			break;
		}
		}
		return true;
	}

	private void smoothScrollTo(int y) {
		mScroller.abortAnimation();
		// Any running animation is stopped first, so the 250 ms scroll always starts from the
		// current position.
		mScroller.startScroll(0, getScrollY(), 0, y - getScrollY(), 250);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
			invalidate();
		}
	}
}
