/*
 * Produces bitmaps of exactly the width and height given at construction. The image is scaled into
 * an inner area inset by the pad on every side, and the margin is left transparent. A file is
 * first decoded as a thumbnail bounded by the inner size, while a stream is decoded at full size
 * and then scaled into the same area.
 */
package com.solrano.soft.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solrano.base.config.BasePath;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.utils.UBitmap;

import java.io.File;
import java.io.InputStream;

public class PadProcessor	implements ImageProcessor {

	int	mWidth;
	int	mHeight;
	int	mPad;

	public PadProcessor(int w, int h, int pad) {
		mWidth = w;
		mHeight = h;
		mPad = pad;
	}

	@Override
	public Bitmap processImage(String filepath) {
		// With 100x80 and pad 5, the thumbnail is bounded by 90x70 and later drawn into the rect
		// from (5,5) to (95,75).
		Bitmap bt = UBitmap.getRoteThumbnail(filepath, mWidth - mPad * 2, mHeight - mPad * 2);
		// A file that cannot be decoded is deleted, and null is returned.
		if (bt == null) {
			File file = new File(filepath);
			if (file.exists())
				file.delete();
			return null;
		} else {
			return createPadBitmap(bt);
		}
	}

	@Override
	public Bitmap processImage(InputStream is) {
		Bitmap bt = BitmapFactory.decodeStream(is);
		return createPadBitmap(bt);
	}

	private Bitmap createPadBitmap(Bitmap bt) {
		if (bt != null) {
			Bitmap newBitmap = Bitmap.createBitmap(
			        mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			Rect src = new Rect(0, 0, bt.getWidth(), bt.getHeight());
			RectF dst = new RectF(mPad, mPad, mWidth - mPad, mHeight - mPad);
			canvas.drawBitmap(bt, src, dst, null);
			bt = newBitmap;
		}
		return bt;
	}

	@Override
	public String getAttcheDesc() {
		return null;
	}

	@Override
	public int hasNeedCache() {
		return 1;
	}

	@Override
	public String getLocalPath() {
		return BasePath.getCachePath("image");
	}

}
