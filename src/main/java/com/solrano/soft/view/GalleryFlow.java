/*
 * Gallery with a transparent background whose left margin is recomputed from a 135-unit child
 * width, its padding, its spacing and its own width each time that width changes. onMeasure
 * detects the change and runs mAlignLeft directly, which writes the margin into the layout params
 * and requests a new layout.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.solrano.base.utils.ViewHelper;

public class GalleryFlow extends Gallery {

	private int mLastWidth;
	private int mSpace;

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GalleryFlow(Context con, AttributeSet attr) {
		super(con, attr);
		init();
	}

	public GalleryFlow(Context context) {
		super(context);
		init();
	}

	void init() {
		this.mLastWidth = -1;
		// 去掉背景色
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	public void setSpacing(int spacing) {
		super.setSpacing(spacing);
		// The spacing is kept here because mAlignLeft adds it to the offset.
		mSpace = spacing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// mLastWidth holds the last width handled, so the margin is recomputed once per width
		// change; starting at -1 lets the first positive width through.
		if (this.getWidth() > 0 && mLastWidth != getWidth()) {
			mLastWidth = getWidth();
			// The requestLayout in the runnable causes another measure, and the width check stops
			// that pass from applying the margin again.
			mAlignLeft.run();
		}
	}

	Runnable mAlignLeft = new Runnable() {
		public void run() {

			int childW = (int) ViewHelper.getDimension(getContext(), 135);
			final int oneChildWidth = GalleryFlow.this.getPaddingLeft() + childW + GalleryFlow.this.getPaddingRight();
			// With zero padding, a child width of 135 px, a view width of 480 and spacing 10: (135
			// - 480) / 2 + 10 = -172 + 10 = -162, a negative left margin.
			int offset = (oneChildWidth - GalleryFlow.this.getWidth()) / 2 + mSpace;
			// The cast needs the parent to supply MarginLayoutParams; any other params type throws
			// ClassCastException.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) GalleryFlow.this.getLayoutParams();
			lp.setMargins(offset, 0, 0, 0);
			GalleryFlow.this.requestLayout();
		}
	};
}
