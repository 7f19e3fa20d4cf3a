/*
 * Looping animation of up to five 200 ms frames, each showing the given drawable above a row of
 * five squares with one highlighted, the highlight moving one square per frame. init uses 135 by
 * 85 when the drawable reports no intrinsic size, makes the square side width / 9 rounded, and
 * adds three sides to the height; the size getters report these values.
 */
package com.solrano.soft.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class LoadDrawable extends AnimationDrawable {

	static final int[] DEFAULT_COLOR = { 0xffdcdcdc, 0xff7ecef4 };

	public LoadDrawable(Drawable draw) {
		init(draw);
	}

	int mWidth;
	int mHeight;

	void init(Drawable draw) {
		setOneShot(false);
		int width = draw.getIntrinsicWidth();
		int height = draw.getIntrinsicHeight();
		if (width == -1) {
			width = 135;
		}
		if (height == -1) {
			height = 85;
		}
		mWidth = width;
		// Five squares with equal gaps between them span nine sides; a width of 135 gives a side
		// of 15.
		int gap = (int) (width / 9.0 + 0.5);// 方块长度
		// Three sides below the image hold a blank band two sides tall and the squares in the last
		// side; 85 + 3 * 15 = 130.
		int totalh = height + gap * 3;
		mHeight = totalh;
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);// 设置填充无锯齿
		for (int i = 0; i < 5; i++) {
			try {
				drawFrame(i, gap, draw, width, totalh, paint);
			} catch (OutOfMemoryError e) {
				break;
			}
		}
	}

	void drawFrame(int pos, int gap, Drawable draw, int w, int h, Paint paint) {
		Bitmap bt = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bt);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);// 初始化画布
		// The image fills only the part above the three-side band.
		draw.setBounds(0, 0, w, h - gap * 3);
		draw.draw(canvas);
		int startY = h - gap;
		int startX = 0;
		for (int i = 0; i < 5; i++) {
			if (pos == i) {
				paint.setColor(DEFAULT_COLOR[1]);
			} else {
				paint.setColor(DEFAULT_COLOR[0]);
			}
			canvas.drawRect(startX, startY, startX + gap, startY + gap, paint);
			// Each step covers a square plus an equal gap; with a side of 15 the squares start at
			// 0, 30, 60, 90 and 120.
			startX += gap * 2;
		}
		addFrame(new BitmapDrawable(bt), 200);
	}

	@Override
	public int getMinimumWidth() {
		return mWidth;
	}

	@Override
	public int getMinimumHeight() {
		return mHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}
}
