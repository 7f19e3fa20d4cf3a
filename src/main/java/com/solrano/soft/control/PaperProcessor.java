/*
 * Decodes wallpaper images from disk, downsampled to fit the two limits given at construction.
 * processImage first looks for a file of the same name in the wallpaper download folder and falls
 * back to the given path. makeBitmap reads only the bounds, derives a sample size from the limits,
 * then decodes the pixels, deleting any file whose header or pixels cannot be decoded.
 * computeInitialSampleSize picks that sample size and computeSampleSize rounds it.
 */
package com.solrano.soft.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.ParcelFileDescriptor;

import com.solrano.base.config.BasePath;
import com.solrano.base.image.AbsImageProcessor;
import com.solrano.base.utils.ULog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

public class PaperProcessor extends AbsImageProcessor	{
	int	mMinSize;
	int	mMaxSize;
	
	public PaperProcessor(int minSize,int maxSize )
	{
		mMinSize = minSize;
		mMaxSize = maxSize;
	}
	
    @Override
    public Bitmap processImage(String url) {
        // Everything after the last separator is the file name. A path ending in a separator gives
        // an empty name, so the folder path is tried, is not a file, and the code falls through to
        // the given path.
        int i = url.lastIndexOf(File.separator);
        if(i > -1 && i < url.length()){
        	String fileName = url.substring(i+1);
        	// 先尝试已下载的壁纸文件
        	String loadPath = BasePath.getDownloadPath("wallpaper")+
        			fileName ;
        	Bitmap bitmap = makeBitmap(mMinSize, mMaxSize, new File(loadPath), null);
        	if(bitmap != null)
        		return bitmap;
        }
        return makeBitmap(mMinSize, mMaxSize, new File(url), null);
	}

	@Override
	public String getLocalPath() {
		return BasePath.getCachePath("image");
	}
	
	 /**
	  * A value of -1 disables either limit. Any Options passed in are modified in place.
	  */
	 public Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, File file, Options options) {
	        ParcelFileDescriptor pfd = null;
	        try {
	            if (file == null) return null;
	            if (!file.exists() || !file.isFile()) return null;
	            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	            FileDescriptor fd = pfd.getFileDescriptor();
	            if (fd == null) return null;
	            if (options == null) options = new Options();
	            // The first pass fills only outWidth and outHeight, without allocating pixels.
	            options.inJustDecodeBounds = true;
	            BitmapFactory.decodeFileDescriptor(fd, null, options);
	            if (options.mCancel || options.outWidth == -1
	                    || options.outHeight == -1) {
	            	file.delete();
	                return null;
	            }
	            options.inSampleSize =
	                    computeSampleSize(options, minSideLength, maxNumOfPixels);
	            options.inJustDecodeBounds = false;
	            options.inDither = false;
	            options.inPreferredConfig =
	                    Bitmap.Config.ARGB_8888;
	            Bitmap bRet = BitmapFactory.decodeFileDescriptor(fd, null, options);
	            if(bRet == null){
	            	file.delete(); //有能成功取出头信息但是不能正常显示的文件  如果不删除还能通过else if (options.mCancel这关
	            }
	            return bRet;
	        } catch (OutOfMemoryError ex) {
	            ULog.e("PaperProcessor Got oom exception ", ex);
	            return null;
	        } catch (FileNotFoundException e) {
	        	ULog.e("PaperProcessor makeBitmap NotFoundFile exception", e);
	        	return null;
	        } finally {
	            closeSilently(pfd);
	        }
	    }

	@Override
	public int hasNeedCache() {
		return 1;
	};
	
	public  void closeSilently(ParcelFileDescriptor c) {
	        if (c == null) return;
	        try {
	            c.close();
	        } catch (Throwable t) {
	            // do nothing
	        }
	    }
	private int computeSampleSize(Options options,
	        int minSideLength, int maxNumOfPixels) {
		    int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		    int roundedSize;
		    // Up to 8, the size rounds up to a power of two; above 8, it rounds up to a multiple
		    // of 8. For example, 3 becomes 4 and 10 becomes 16.
		    if (initialSize <= 8) {
		        roundedSize = 1;
		        while (roundedSize < initialSize) {
		            roundedSize <<= 1;
		        }
		    } else {
		        roundedSize = (initialSize + 7) / 8 * 8;
		    }
		    return roundedSize;
	}
	private int computeInitialSampleSize(Options options,int minSideLength, int maxNumOfPixels) {
	    double w = options.outWidth;
	    double h = options.outHeight;
	    // For a 2000x1500 image with limits 500 and 480000, lowerBound is
	    // ceil(sqrt(3000000/480000)) = ceil(2.5) = 3 and upperBound is min(4, 3) = 3. Since
	    // minSideLength is set, the result is upperBound 3, which computeSampleSize rounds to 4.
	    int lowerBound = (maxNumOfPixels == -1) ? 1 :
	            (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
	    int upperBound = (minSideLength == -1) ? 128 :
	            (int) Math.min(Math.floor(w / minSideLength),
	            Math.floor(h / minSideLength));
	    // lowerBound wins whenever the pixel limit needs more shrinking than the side limit
	    // allows.
	    if (upperBound < lowerBound) {
	        // return the larger one when there is no overlapping zone.
	        return lowerBound;
	    }
	    if ((maxNumOfPixels == -1) &&
	            (minSideLength == -1)) {
	        return 1;
	    } else if (minSideLength == -1) {
	        return lowerBound;
	    } else {
	    	return upperBound;
	    }
	}
}
