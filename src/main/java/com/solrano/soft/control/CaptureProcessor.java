/*
 * Supplies images for the image loader. A file becomes a thumbnail bounded by the width and height
 * given at construction, while a stream is decoded at full size. It reports the image cache
 * directory as its local path and returns 1 from hasNeedCache.
 */
package com.solrano.soft.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrano.base.config.BasePath;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.utils.UBitmap;

import java.io.InputStream;

public class CaptureProcessor implements ImageProcessor {

    int mWidth;
    int mHeight;
    public CaptureProcessor(int w ,int h)
    {
        mWidth = w;
        mHeight = h;
    }
    
    @Override
    public Bitmap processImage(String filepath) {
        return UBitmap.getRoteThumbnail(filepath, mWidth, mHeight);
    }

    @Override
    public Bitmap processImage(InputStream is) {
        // No scaling is applied, so a large stream yields a full-resolution bitmap.
        return BitmapFactory.decodeStream(is);
    }

    @Override
    public String getAttcheDesc() {
        return null;
    }

    @Override
    public String getLocalPath() {
        return BasePath.getCachePath("image");
    }

	@Override
	public int hasNeedCache() {
		return 1;
	}

}
