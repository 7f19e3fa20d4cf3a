/*
 * Lays out keyword TextViews in wrapped rows. go2Show rebuilds the children from the keys given to
 * setKeyWord. onMeasure and onLayout then apply the same wrapping rule: a child starts a new row
 * when it would push the current row past the width. Measuring stacks the rows with spacing
 * between them, while layout divides the full height into equal bands, one row per band.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.solrano.soft.bean.HotKey;

import java.util.ArrayList;

/**
 * Hot-keyword cloud: one TextView per keyword, wrapped into centred rows that are spread over the
 * height. Keywords earlier in the list (the more searched) get larger text. A tap hands the
 * TextView to the listener set through setOnItemClickListener.
 */
public class KeywordsFlow extends ViewGroup {

	/**
	 * TEXT_SIZES and TEXT_COLORS are indexed by the same level, so both need three entries.
	 */
	static final int[] TEXT_SIZES = { 22, 18, 15 };
	static final int[] TEXT_COLORS = { Color.rgb(0xE0, 0x50, 0x20), Color.rgb(0x20, 0x70, 0xC0),
			Color.rgb(0x40, 0x40, 0x40) };

	private ArrayList<HotKey> mKeys;
	private View.OnClickListener mItemClickListener;
	/**
	 * 8 dp converted to pixels, used both between keywords in a row and between rows when
	 * measuring.
	 */
	private int mSpacing;

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
				.getDisplayMetrics());
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		mItemClickListener = listener;
	}

	public void setKeyWord(ArrayList<HotKey> keys) {
		mKeys = keys;
	}

	/**
	 * Builds the keyword views from the keys last set; they shrink into place from twice their
	 * size (the callers pass animType 2).
	 */
	public void go2Show(int animType) {
		removeAllViews();
		// setKeyWord must be called first; mKeys starts null.
		int size = mKeys.size();
		for (int i = 0; i < size; i++) {
			// Thirds of the list, from the most searched down, take the three text sizes.
			int level = i * TEXT_SIZES.length / size;
			TextView tv = new TextView(getContext());
			tv.setText(mKeys.get(i).myKey);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZES[level]);
			tv.setTextColor(TEXT_COLORS[level]);
			tv.setSingleLine();
			tv.setOnClickListener(mItemClickListener);
			addView(tv);
			AnimationSet anim = new AnimationSet(true);
			anim.addAnimation(new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF,
					0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
			anim.addAnimation(new AlphaAnimation(0.0f, 1.0f));
			anim.setDuration(500);
			tv.startAnimation(anim);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// AT_MOST keeps each keyword no wider than the view itself.
		int childSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int lineWidth = 0;
		int lineHeight = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The lineWidth > 0 test keeps the first child of a row on that row even when it alone
			// is wider than the view.
			if (lineWidth > 0 && lineWidth + child.getMeasuredWidth() > width) {
				height += lineHeight + mSpacing;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += child.getMeasuredWidth() + mSpacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// The last row adds its height with no spacing after it; with no children the height is 0.
		height += lineHeight;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int count = getChildCount();
		// First split the children into rows that fit the width.
		ArrayList<Integer> rowStarts = new ArrayList<Integer>();
		int lineWidth = 0;
		for (int i = 0; i < count; i++) {
			int w = getChildAt(i).getMeasuredWidth();
			if (i == 0 || lineWidth + w > width) {
				rowStarts.add(i);
				lineWidth = 0;
			}
			lineWidth += w + mSpacing;
		}
		int rows = rowStarts.size();
		if (rows == 0) {
			return;
		}
		// Rows share the height evenly; each row is centred in its band.
		int band = (b - t) / rows;
		for (int row = 0; row < rows; row++) {
			int start = rowStarts.get(row);
			int end = (row + 1 < rows) ? rowStarts.get(row + 1) : count;
			// Starting at -mSpacing drops the spacing after the last child: widths 100 and 60 with
			// spacing 8 give 168.
			int rowWidth = -mSpacing;
			int rowHeight = 0;
			for (int i = start; i < end; i++) {
				rowWidth += getChildAt(i).getMeasuredWidth() + mSpacing;
				rowHeight = Math.max(rowHeight, getChildAt(i).getMeasuredHeight());
			}
			int x = (width - rowWidth) / 2;
			int top = row * band + (band - rowHeight) / 2;
			for (int i = start; i < end; i++) {
				View child = getChildAt(i);
				int cw = child.getMeasuredWidth();
				int ch = child.getMeasuredHeight();
				int y = top + (rowHeight - ch) / 2;
				child.layout(x, y, x + cw, y + ch);
				x += cw + mSpacing;
			}
		}
	}
}
