package com.solrano.base.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.solrano.base.ui.app.BaseApplication;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 图片内存缓存, keyed by url. The bitmaps are held softly and all dropped when memory runs low.
 */
public class ImageCache implements BaseApplication.OnLowMemoryListener {

	private final HashMap<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();

	public ImageCache(Context context) {
		((BaseApplication) context).registerLowMemoryListener(this);
	}

	public synchronized Bitmap get(String url) {
		SoftReference<Bitmap> ref = mCache.get(url);
		return ref == null ? null : ref.get();
	}

	public synchronized void put(String url, Bitmap bitmap) {
		mCache.put(url, new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * 清空缓存
	 */
	public synchronized void flush() {
		mCache.clear();
	}

	/**
	 * After an OutOfMemoryError: drops every bitmap and asks for a collection at once.
	 */
	public void dump() {
		flush();
		System.gc();
	}

	public void onLowMemoryReceived() {
		flush();
	}
}
