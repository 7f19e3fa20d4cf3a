/*
 * Draws a fixed background bitmap and, clipped over it, a second bitmap whose visible band grows
 * and shrinks vertically, redrawing itself every mFreshGap ms. onSizeChanged makes mDrawRect a
 * zero-height strip at the bottom of the content area, and each onDraw moves the strip's top by
 * mFreshGress of the content height, turning around at full or zero height. The view measures
 * itself as the background bitmap plus padding, ignoring the parent's measure specs.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.talnotor.soft.R;

public class FreshView extends View {

	private Bitmap mBgRes;
	private Bitmap mGressRes;
	/**
	 * Delay in milliseconds between self-scheduled redraws.
	 */
	private int mFreshGap = 80;
	/**
	 * Fraction of the content height moved per frame; with 0.1 a 100 px area steps 10 px, so one
	 * sweep takes about ten frames.
	 */
	private float mFreshGress = 0.1f;
	private Rect mDrawRect;
	private boolean mGressDirect = true;

	public FreshView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FreshView(Context context) {
		this(context, null);
	}

	private void init() {
		Resources res = getResources();
		mBgRes = BitmapFactory.decodeResource(res, R.drawable.ic_progress_main1);
		mGressRes = BitmapFactory.decodeResource(res, R.drawable.ic_progress_main2);
		mDrawRect = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getPaddingLeft() + getPaddingRight();
		int h = getPaddingTop() + getPaddingBottom();
		if (mBgRes != null) {
			w += mBgRes.getWidth();
			h += mBgRes.getHeight();
		}
		setMeasuredDimension(w, h);
	}

	protected void onDraw(Canvas canvas) {
		if (mBgRes != null) {
			int count = canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());
			canvas.drawBitmap(mBgRes, 0, 0, null);

			if (mGressRes != null) {
				canvas.clipRect(mDrawRect);
				canvas.drawBitmap(mGressRes, 0, 0, null);
				int drawH = getHeight() - getPaddingTop() - getPaddingBottom();

				// The first frame finds height 0 and turns downward, the clamp keeps the band
				// empty, and the next frame turns upward again, so growth starts on the second
				// frame.
				if (mDrawRect.height() >= drawH || mDrawRect.height() == 0) {
					mGressDirect = !mGressDirect;
				}

				// Adding 0.5 rounds to the nearest pixel; a drawH of 85 gives 8.5 + 0.5 = 9.
				int gap = (int) (drawH * mFreshGress + 0.5f);
				mDrawRect.top += mGressDirect ? -gap : gap;
				// Keeping top inside 0..drawH stops the band from inverting; clamping to drawH
				// yields zero height, which triggers the next turn.
				if (mDrawRect.top < 0) {
					mDrawRect.top = 0;
				} else if (mDrawRect.top > drawH) {
					mDrawRect.top = drawH;
				}
				// Scheduling the next redraw from inside onDraw keeps the animation running for as
				// long as the view is drawn.
				postInvalidateDelayed(mFreshGap);
			}
			canvas.restoreToCount(count);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int rectW = w - getPaddingLeft() - getPaddingRight();
		// The band is reset only when the content width changes, so a height-only change keeps its
		// current position.
		if (mDrawRect.width() != rectW) {
			int rectH = h - getPaddingTop() - getPaddingBottom();
			mDrawRect.set(0, rectH, rectW, rectH);
		}
	}
}
