/*
 * A horizontal bar of Buttons, one per title, that lays them out as equal shares of its width and
 * marks one child as current. setAdapter builds the buttons, and every added child gets a click
 * listener that reports its position among visible children to an AdapterView.OnItemClickListener.
 * onMeasure measures each visible child through measureOneChild, which records a measureMode in
 * MenuBar.LayoutParams. onLayout then reads that mode to either center the child in its share or
 * place it edge to edge. All positions count only children that are not GONE, and mDefaultIndex is
 * reapplied after every setAdapter.
 */
package com.solrano.base.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.talnotor.soft.R;
import com.solrano.base.utils.ViewHelper;

public class MenuBar extends ViewGroup {
	
	/**
	 * Current child, disabled by setClickedView or selected by setSelectView; both methods share
	 * it, so mixing them restores only the property the calling method handles.
	 */
	private View mPreView;
	/**
	 * -1 means none; otherwise reapplied after each setAdapter and used by getCurrentPos before
	 * any child is marked.
	 */
	private int mDefaultIndex = -1;
	private AdapterView.OnItemClickListener mListener;
	/**
	 * Applied only to buttons created by setAdapter, so changing it later does not recolor
	 * existing buttons.
	 */
	private ColorStateList mColor;

	public MenuBar(Context context) {
		this(context, null);
	}

	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mColor = context.getResources().getColorStateList(R.color.text_menu_color);
	}

	public MenuBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mColor = context.getResources().getColorStateList(R.color.text_menu_color);
	}

	/**
	 * With no visible children the position is only stored and takes effect on the next
	 * setAdapter.
	 */
	public void setDefaultView(int position) {
		mDefaultIndex = position;
		if(getVisibleChildCount() > 0) {
			setClickedView(position);
		}
	}
	
	public void setColor(int color) {
		mColor = ColorStateList.valueOf(color);
	}
	
	public void setColor(ColorStateList color) {
		mColor = color;
	}
	
	public void setClickedView(View view) {
		// Views that are not direct children are ignored; the previous current child is re-enabled
		// and the new one disabled so it cannot be clicked again.
		if(view == null || view.getParent() != this)
			return;
		if(mPreView != null) {
			mPreView.setEnabled(true);
		}
		view.setEnabled(false);
		mPreView = view;
	}

	public void setSelectView(View view) {
		if(view == null || view.getParent() != this)
			return;
		if(mPreView != null) {
			mPreView.setSelected(false);
		}
		view.setSelected(true);
		mPreView = view;
	}
	
	public int getCurrentPos() {
		// With nothing marked, the default index is clamped so -1 gives 0; a current child that
		// has become GONE gives -1.
		return (mPreView != null) ? getVisibleChildPosition(mPreView) : Math.max(0, mDefaultIndex);
	}

	public void setClickedView(int position) {
		// Position counts visible children only; out-of-range values are ignored.
		if(position < 0 || position >= getVisibleChildCount())
			return;
		View view = getVisibleChildAt(position);
		if(view != null) {
			if(mPreView != null) {
				mPreView.setEnabled(true);
			}
			view.setEnabled(false);
			mPreView = view;
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListener = listener;
	}

	public void setAdapter(String[] titles) {
		setAdapter(titles, -1, false, true);
	}

	public void setAdapter(String[] titles, int bgRes) {
		setAdapter(titles, bgRes, false, true);
	}

	public void setAdapter(String[] titles, int bgRes, boolean append) {
		setAdapter(titles, bgRes, append, true);
	}

	public void setAdapter(String[] titles, int bgRes, boolean append,
			boolean fill) {
		// Without append the bar is cleared first, so null or empty titles leave it empty and skip
		// reapplying the default.
		if(!append)
			removeAllViews();
		if(titles == null || titles.length == 0)
			return;
		for (String str : titles) {
			addView(str, bgRes, fill);
		}
		if(mDefaultIndex != -1) {
			setClickedView(mDefaultIndex);
		}
	}

	void addView(String str, int bgRes, boolean fill) {
		Button tv = new Button(getContext());
		tv.setTextColor(mColor);
		// fill selects MATCH_PARENT, which gives an exact equal share in measureOneChild, and
		// WRAP_CONTENT otherwise.
		tv.setLayoutParams(ViewHelper.getMLParam(fill ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		tv.setText(str);
		// -1 keeps the Button's own background.
		if(bgRes != -1) {
			tv.setBackgroundResource(bgRes);
		}
		addView(tv);
	}

	public void addView(int bgRes, int index, String text) {
		Button btn = new Button(getContext());
		btn.setText(text);
		btn.setBackgroundResource(bgRes);
		addView(btn, index, ViewHelper.getVGParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The ViewGroup addView overloads route through here, so every child gets this click listener,
	 * replacing any it had; params failing checkLayoutParams are first converted by
	 * generateLayoutParams.
	 */
	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		if(!child.isClickable()) {
			child.setClickable(true);
		}
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null) {
					// No AdapterView exists, so the parent is null and the id argument carries the
					// visible child count.
					mListener.onItemClick(null, v, getVisibleChildPosition(v), getVisibleChildCount());
				}
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example: width 300, no padding, 3 visible children gives childSpace 100; a mode-0 child
		// 60 wide is placed at 20..80, then childLeft advances by 80 to 100 for the next share.
		int viCount = getVisibleChildCount();
		if(viCount == 0)
			return;
		int count = getChildCount();
		int h = getBottom() - getTop();
		int hSpace = h - getPaddingTop() - getPaddingBottom();
		int childLeft = getPaddingLeft();
		int childBottom = getHeight() - getPaddingBottom();
		int childSpace = (getRight() - getLeft() - getPaddingLeft() - getPaddingRight()) / viCount;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if(child == null || child.getVisibility() == GONE)
				continue;
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childTop = getPaddingTop() + (hSpace - height) / 2;
			int childRight;
			if(lp.measureMode == 0) {
				childLeft += (childSpace - width) / 2;
				// Min keeps a child wider than its share from extending past it.
				childRight = childLeft + Math.min(childSpace, width);
			} else {
				// Mode 1 children sit at their measured width right after the previous child.
				childRight = childLeft + width;
			}
			// Place the child.
			child.layout(childLeft, childTop, childRight, Math.min(childBottom, childTop + height));
			if(lp.measureMode == 0) {
				childLeft += childSpace - (childSpace - width) / 2;
			} else {
				childLeft += width;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
         // Sizes exclude padding, which is added back to the totals before resolveSize.
         int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int count = getChildCount();
		int visibleCount = getVisibleChildCount();
		int maxHeight = 0;
		int maxWidth = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if(child == null || child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			maxWidth += measureOneChild(widthMode, widthSize, visibleCount, heightSize, child, lp);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		maxHeight += getPaddingTop() + getPaddingBottom();
		maxWidth += getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
	}
	
	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
	
	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		// Only width and height are kept, and measureMode starts at 0.
		return new LayoutParams(p);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundDrawable(Drawable d) {
		int padl = getPaddingLeft();
		int padt = getPaddingTop();
		int padr = getPaddingRight();
		int padb = getPaddingBottom();
		super.setBackgroundDrawable(d);
		this.setPadding(padl, padt, padr, padb);
	}

	int measureOneChild(int widthMode, int widthSize, int visibleCount, int heightSize, View child, LayoutParams lp) {
		// WRAP_CONTENT height may use up to the padded height; any other height is forced to it.
		int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, (lp.height == LayoutParams.WRAP_CONTENT) ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY);
		int result;
		if(lp.width == LayoutParams.MATCH_PARENT) {
			// Only visible children reach here, so visibleCount is at least 1; measureMode is left
			// unchanged, so the child stays centered in its share.
			result = widthSize / visibleCount;
			child.measure(MeasureSpec.makeMeasureSpec(result, MeasureSpec.EXACTLY), heightSpec);
		} else if(lp.width == LayoutParams.WRAP_CONTENT){
			if(widthMode == MeasureSpec.EXACTLY) {
				// Returns the share rather than the child's width, so with widthSize 300 and 3
				// visible children each adds 100 and the total fills the exact width.
				result = widthSize / visibleCount;
				child.measure(MeasureSpec.makeMeasureSpec(result, MeasureSpec.AT_MOST), heightSpec);
				lp.measureMode = 0;
				return result;
			} else {
				child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), heightSpec);
				// With no fixed total width, the child keeps its own width and is laid out edge to
				// edge, until an exact width measures it again.
				lp.measureMode = 1;
			}
		} else {
			// A fixed width is measured exactly and laid out edge to edge.
			child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), heightSpec);
			lp.measureMode = 1;
		}
		result = child.getMeasuredWidth();
		return result;
	}
	
	int getVisibleChildCount() {
		int result = 0;
		int count = getChildCount();
		for(int i = 0; i < count; i++){
			View view = getChildAt(i);
			if(view == null || view.getVisibility() == GONE)
				continue;
			result++;
		}
		return result;
	}
	
	View getVisibleChildAt(int pos) {
		int count = getChildCount();
		int index = 0;
		for(int i = 0; i < count; i++){
			View view = getChildAt(i);
			if(view == null || view.getVisibility() == GONE)
				continue;
			if(index == pos) {
				return view;
			}
			index++;
		}
		return null;
	}
	
	int getVisibleChildPosition(View v) {
		// Returns -1 for a view that is not a child or is GONE.
		if(v == null || v.getParent() != this)
			return -1;
		int result = -1;
		int count = getChildCount();
		for(int i = 0; i < count; i++){
			View view = getChildAt(i);
			if(view == null || view.getVisibility() == GONE)
				continue;
			result++;
			if(view == v)
				return result;
		}
		return -1;
	}
	
	public static class LayoutParams extends MarginLayoutParams {
		
		// 0: centered within an equal share of the width; 1: laid out with its own measured width
		int measureMode;
		
		public LayoutParams(int width, int height) {
			super(width, height);
		}
		
		public LayoutParams(Context c, AttributeSet attr) {
			super(c, attr);
			measureMode = 0;
		}
		
		public LayoutParams(ViewGroup.LayoutParams p) {
			super(p.width, p.height);
			measureMode = 0;
		}
	}
}
