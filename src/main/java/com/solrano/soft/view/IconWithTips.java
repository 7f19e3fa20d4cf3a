/*
 * Small badge view that sizes itself from the text bounds of "88" plus a gap, gives a background
 * drawable that size, and draws each stored tip string centred with a one-pixel green shadow. The
 * setTips methods store text in slot 0 to 3 through setTip and invalidate. onMeasure loads the
 * background that showText draws, so drawing depends on a measure pass having run first.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.talnotor.soft.R;
import com.solrano.base.utils.ULog;
import com.solrano.base.utils.ViewHelper;

public class IconWithTips extends View {

	public IconWithTips(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public IconWithTips(Context context) {
		super(context);
		initView();
	}

	/**
	 * One paint serves both measuring and drawing; showText changes its colour on every draw.
	 */
	private Paint mPaint;

	public void initView() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(1f);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setTextSize(ViewHelper.getDimension(getContext(), 13));
	}

	/**
	 * One slot per direction index 0 to 3; a null slot is skipped when drawing.
	 */
	private String[] mText = new String[4];

	private void setTip(int direction, String text, int backgroundResource) {
		mText[direction] = text;
		invalidate();
	}

	public void setTips0(String text, int backgroundResource) {
		setTip(0, text, backgroundResource);
	}

	public void setTips1(String text, int backgroundResource) {
		setTip(1, text, backgroundResource);
	}

	public void setTips2(String text, int backgroundResource) {
		setTip(2, text, backgroundResource);
	}

	public void setTips3(String text, int backgroundResource) {
		setTip(3, text, backgroundResource);
	}

	public void setTips0(String text) {
		setTip(0, text, -1);
	}

	public void setTips1(String text) {
		setTip(1, text, -1);
	}

	public void setTips2(String text) {
		setTip(2, text, -1);
	}

	public void setTips3(String text) {
		setTip(3, text, -1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Every non-null slot is drawn at the same centred spot, so a later text and background
		// land on top of an earlier one.
		for (String text : mText) {
			if (text != null) {
				showText(canvas, text, null);
			}
		}
	}

	private Rect adjustBounds(Rect bounds) {
		Rect bcakBounds = new Rect(bounds);
		// Only the right and bottom grow by the gap, so the box keeps the text box's own left and
		// top.
		int gap = (int) ViewHelper.getDimension(getContext(), 6);
		bcakBounds.right += gap;
		bcakBounds.bottom += gap;
		return bcakBounds;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The drawable is loaded again on each measure pass, and showText relies on it being set
		// here.
		mDrawable = getContext().getResources().getDrawable(R.drawable.bg_bottom_tip);
		Rect bounds = getTextBound();
		Rect adjustedBounds = adjustBounds(bounds);
		mDrawable.setBounds(adjustedBounds);
		ULog.d(String.format("w %d h %d", adjustedBounds.width(), adjustedBounds.height()));
		// The measure specs are ignored; the size depends only on the sample text and the gap, not
		// on any tip.
		setMeasuredDimension(adjustedBounds.width(), adjustedBounds.height());
	}

	Rect getTextBound() {
		// Bounds come from this fixed string, so a tip longer than two of these characters is not
		// allowed for in measuring or centring.
		String text = "88";
		Rect bounds = new Rect();
		mPaint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}

	private Drawable mDrawable;

	private void showText(Canvas canvas, String text, Paint.Align align) {
		Rect bounds = getTextBound();
		// Centres the text box in the view, clamped at 0 so a view smaller than the text does not
		// move it left or up.
		int xOffset = Math.max(getWidth() - bounds.width(), 0) / 2;
		int yOffset = Math.max(getHeight() - bounds.height(), 0) / 2;
		ULog.d(String.format("w %d h %d x %d y %d", bounds.width(), bounds.height(), xOffset, yOffset));
		mDrawable.draw(canvas);

		canvas.save();
		// the baseline sits the box's (negative) top below the box's top edge
		canvas.translate(xOffset, yOffset - bounds.top);
		// A further fixed 5 px shift is applied after centring.
		canvas.translate(5, 5);
		// shadow first, then the white text on top
		mPaint.setColor(0xFF007508);
		canvas.drawText(text, 1, 1, mPaint);
		mPaint.setColor(0xFFFFFFFF);
		canvas.drawText(text, 0, 0, mPaint);
		canvas.restore();
	}
}
