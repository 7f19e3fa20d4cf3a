/*
 * Makes bitmaps of a set size from downloaded files and picks a storage folder by type.
 */
package com.solrano.base.image;

import android.graphics.Bitmap;

import com.solrano.base.config.BasePath;
import com.solrano.base.utils.UBitmap;

public class DefaultImageProcessor extends AbsImageProcessor{
	public int width;
	public int height;
	int myType;
	
	public DefaultImageProcessor(int width,int height,int type){
		this.width=width;
		this.height= height;
		myType=type;
	}
	
	@Override
	public Bitmap processImage(String bPath) {
		 // A null thumbnail makes checkBitmap delete the file, so ImageLoader's next attempt
		 // fetches it again.
		 Bitmap bt= UBitmap.getThumbnailBitmap(bPath, width, height);
		 checkBitmap(bt, bPath);
		 return bt;
	}

	@Override
	public String getAttcheDesc() {
		return width +"x"+height;
	}

	@Override
	public String getLocalPath() {
		String path;
		// Type 0 uses the icon data folder, 1 capture, 2 the wallpaper download folder, and any
		// other value the image cache.
		switch(myType){
		default:
			path=BasePath.getCachePath("image");
			break;
		case 0:
			path=BasePath.getDataPath("icon");
			break;
		case 1:
			path=BasePath.getDataPath("capture");
			break;
		case 2:
			path=BasePath.getDownloadPath("wallpaper");
			break;
		}
		return path;
	}
}
