package com.solrano.base.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.solrano.soft.control.PaperProcessor;

import java.io.File;

public class UBitmap {

	/**
	 * Decodes the file subsampled for a w x h view (-1 x -1 = no bound), with PaperProcessor's sample
	 * size rule: w x h pixels at most, the smaller of w and h as the shortest side. null when the
	 * file cannot be decoded (PaperProcessor deletes such a file).
	 */
	public static Bitmap getThumbnailBitmap(String path, int w, int h) {
		int minSide = Math.min(w, h);
		int maxPixels = w > 0 ? w * h : -1;
		return new PaperProcessor(minSide, maxPixels).makeBitmap(minSide, maxPixels, new File(path), null);
	}

	/**
	 * As getThumbnailBitmap, turned 90 degrees when the picture and the w x h box differ in
	 * orientation (a portrait screenshot in a landscape box).
	 */
	public static Bitmap getRoteThumbnail(String path, int w, int h) {
		Bitmap bt = getThumbnailBitmap(path, w, h);
		if (bt != null && (w > h && bt.getWidth() < bt.getHeight()
				|| w < h && bt.getWidth() > bt.getHeight())) {
			bt = rotate(bt, 90f);
		}
		return bt;
	}

	public static Bitmap rotate(Bitmap bt, float degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bt, 0, 0, bt.getWidth(), bt.getHeight(), m, true);
	}
}
