/*
 * Default ImageProcessor behaviour: decode a stream with BitmapFactory, no description, and a
 * cache flag of 0, which asks ImageLoader to keep the bitmap in memory.
 */
package com.solrano.base.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;

public abstract class AbsImageProcessor implements ImageProcessor{

	@Override
	public String getAttcheDesc() {
		return null;
	}

	@Override
	public Bitmap processImage(InputStream inputstream) {
		return BitmapFactory.decodeStream(inputstream);
	}

	/**
	 * Deletes the local file when decoding gave null, so a retry downloads it again; returns the
	 * delete result, otherwise true.
	 */
	public boolean checkBitmap(Bitmap bt,String local){
		boolean flag=true;
		if(!TextUtils.isEmpty(local)&&bt==null){
			flag=new File(local).delete();
		}
		return flag;
	}
	
	@Override
	public int hasNeedCache(){
		return 0;
	}
}
