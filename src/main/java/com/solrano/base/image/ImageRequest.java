/*
 * Wraps one image URL load for a caller, running it through a single ImageLoader shared by all
 * requests. load submits at most one load at a time; the end and fail callbacks clear the pending
 * Future, so the same request can be loaded again.
 */
package com.solrano.base.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.Future;

public class ImageRequest implements ImageLoader.ImageLoaderCallback{
    static ImageLoader mImageLoader;
    private String mUrl;
    private ImageRequestCallback mCallback;
    private Future<?> mFuture;
    private ImageProcessor mImageProcessor;

    public ImageRequest(String url, ImageProcessor iProcessor,ImageRequestCallback callback) {
        this.mUrl = url;
        mImageProcessor=iProcessor;
        this.mCallback = callback;
    }

    public void load(Context context) {
    	// Calls while a load is pending do nothing.
    	if(mFuture==null){
    		if(mImageLoader==null){
    			mImageLoader=new ImageLoader(context);
        	}
    		mFuture=mImageLoader.loadImage(mUrl,this,mImageProcessor);
    	}
    }
    
    public boolean isCancell(){
    	// Also true when no load is pending, so cancell then does nothing.
    	return mFuture==null||mFuture.isCancelled();
    }
    
    public void cancell(){
    	if(!isCancell()){
    		// Does not interrupt a running load; clearing the callback makes any later result from
    		// it go unreported.
    		mFuture.cancel(false);
    		if (mCallback != null) {
                mCallback.onImageRequestCancell(this);
                mCallback=null;
            }
    	}
    }
    @Override
	public void onImageLoadStarted(ImageLoader loader) {
        if (mCallback != null) {
            mCallback.onImageRequestStarted(this);
        }
    }
    @Override
	public void onImageLoadEnded(ImageLoader loader, Bitmap bitmap) {
        if (mCallback != null) {
            mCallback.onImageRequestEnded(this, bitmap);
        }
        mFuture=null;
    }

    @Override
	public void onImageLoadFailed(ImageLoader loader, Throwable reason) {
        if (mCallback != null) {
            mCallback.onImageRequestFailed(this, reason);
        }
        mFuture=null;
    }
    
    public interface ImageRequestCallback {
    	
        public void onImageRequestStarted(ImageRequest request);

        public void onImageRequestEnded(ImageRequest request, Bitmap bitmap);

        public void onImageRequestFailed(ImageRequest request, Throwable reason);

        public void onImageRequestCancell(ImageRequest request);
    }
}
