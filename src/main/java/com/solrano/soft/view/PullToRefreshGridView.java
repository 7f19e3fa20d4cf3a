/*
 * Supplies an InternalGridView as the refreshable content, built with the wrapper's own XML
 * attributes.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.GridView;

/**
 * Grid twin of PullToRefreshListView: wraps an InternalGridView, which takes the XML attributes
 * (columns, spacing) given to the wrapper.
 */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// The cast always holds, since createRefreshableView is final and returns an
		// InternalGridView.
		return ((InternalGridView) getRefreshableView()).getContextMenuInfo();
	}

	@Override
	protected final GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new InternalGridView(context, attrs);
	}

	protected class InternalGridView extends GridView {

		public InternalGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Overrides the protected View method as public so the wrapper above can call it.
		 */
		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return super.getContextMenuInfo();
		}
	}
}
