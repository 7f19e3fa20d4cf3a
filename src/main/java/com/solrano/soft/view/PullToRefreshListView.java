/*
 * Puts a ListView subclass inside the pull-to-refresh base as its refreshable view, and adds an
 * empty-state image. A touch listener set on the wrapper is stored in a field and run from
 * dispatchTouchEvent, ahead of the base class handling. After setup, onInitFinish creates a hidden
 * image and registers it as the empty view of both the wrapper and the inner list. The inner
 * list's setVisibility reads the wrapper's isEmptyShowOnce flag.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnotor.soft.R;

/**
 * Wraps an InternalListView. The list setters below forward to that inner view.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {
	
	/**
	 * Set through setOnTouchListener instead of View's own listener slot. It sees each event
	 * before the base class and children do; returning true consumes the event.
	 */
	View.OnTouchListener mOnTouchListener;
	
	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
	}
	
	public void setDividerHeight(int h) {
		 getRefreshableView().setDividerHeight(h);
	}	
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {		
		getRefreshableView().setOnItemClickListener(l);
	}
	
	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return ((InternalListView)getRefreshableView()).getContextMenuInfo();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mOnTouchListener != null) {
			if(mOnTouchListener.onTouch(this, ev)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}	
	
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		mOnTouchListener = l;	
	}

	protected ListView createListView(Context context, AttributeSet attrs) {
		return new InternalListView(context, attrs);
	}
	
	@Override
	protected void onInitFinish()
	{
		super.onInitFinish();
		
		// The image starts GONE, and the list's empty-view handling shows it when the adapter is
		// empty.
		ImageView iv = new ImageView(getContext());
		iv.setBackgroundResource(0);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setVisibility(View.GONE);
		iv.setImageResource(R.drawable.ic_empty_default);
		setEmptyView(iv);
		ListView lv = getRefreshableView();
		lv.setEmptyView(iv);
	}
	
	/**
	 * Read by InternalListView.setVisibility to decide whether a request to hide the list hides
	 * only the empty image.
	 */
	boolean isEmptyShowOnce = true;
	
	protected class InternalListView extends ListView {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return super.getContextMenuInfo();
		}
		
		@Override
		public void setEmptyView(View emptyView) {
			super.setEmptyView(emptyView);
		}
		
		@Override
		public void setVisibility(int visibility) {
			// When asked to go GONE while an adapter is set and the empty image is showing, it
			// hides the image and keeps the list's own visibility unchanged. In every other case
			// the request passes through to ListView.
			if (visibility == View.GONE && isEmptyShowOnce) {
				View empty = getEmptyView();
				if (empty != null && getAdapter() != null && empty.getVisibility() == View.VISIBLE) {
					empty.setVisibility(View.GONE);
					return;
				}
			}
			super.setVisibility(visibility);
		}
	}

	@Override
	protected final ListView createRefreshableView(Context context, AttributeSet attrs) {
		// Built with the wrapper's context; the context parameter is not used here.
		return new InternalListView(getContext(), attrs);
	}
	
}
