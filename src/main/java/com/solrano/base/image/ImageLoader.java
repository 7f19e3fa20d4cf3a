/*
 * Loads images on the application's executor and reports back through callbacks on the thread that
 * asked for them. loadImage submits a LoadTask; the task downloads into the processor's folder, or
 * decodes straight from the stream when the folder is null, and posts start, end or fail messages
 * to an ImageHandler built on the calling thread. The executor and memory cache are static, so all
 * loaders share them.
 */
package com.solrano.base.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.solrano.base.ui.app.BaseApplication;
import com.solrano.base.utils.ULog;
import com.solrano.soft.app.SoftApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ImageLoader{

	private static final ImageProcessor DEFAULT_PROCESSOR = new DefaultImageProcessor(88,88,0);
	final int IMG_ON_START = 1;
	final int IMG_ON_END = 2;
	final int IMG_ON_FAIL = 3;

	private static ExecutorService mExecutorService;
	private static ImageCache mImageCache;
	/**
	 * Set again by every constructor, and applied to each loaded bitmap.
	 */
	private static int mDensityDpi;

	public ImageLoader(Context context) {
		if (mExecutorService == null) {
			mExecutorService = BaseApplication.getContext().getExecutor();
		}
		if(mImageCache == null){
			mImageCache = BaseApplication.getContext().getImageCache();
		}
		mDensityDpi = SoftApp.getContext().getResources().getDisplayMetrics().densityDpi;
	}


	public Future<?> loadImage(String url, ImageLoaderCallback callback,
			ImageProcessor processor) {
		// The application's current pool: it builds a fresh one after closeExcutor.
		mExecutorService = BaseApplication.getContext().getExecutor();
		// The LoadTask builds its Handler here, so loadImage must be called on a thread with a
		// Looper, and callbacks run on that thread.
		return mExecutorService.submit(new LoadTask(url, callback, processor));
	}

	public interface ImageLoaderCallback {
		public void onImageLoadStarted(ImageLoader loader);

		public void onImageLoadEnded(ImageLoader loader, Bitmap bitmap);

		public void onImageLoadFailed(ImageLoader loader, Throwable reason);
	}

	class ImageHandler extends Handler {
		private ImageLoaderCallback mCallback;
		private String mUrl;

		public ImageHandler(String url, ImageLoaderCallback callback) {
			this.mCallback = callback;
			this.mUrl=url;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IMG_ON_START:
				if (mCallback != null) {
					mCallback.onImageLoadStarted(ImageLoader.this);
				}
				break;
			case IMG_ON_END:
				Bitmap bitmap = (Bitmap) msg.obj;
				// arg1 carries the processor's hasNeedCache value; only 0 stores the bitmap in the
				// shared cache under its URL.
				if(msg.arg1==0){
					mImageCache.put(mUrl, bitmap);
				}
				if (mCallback != null) {
					mCallback.onImageLoadEnded(ImageLoader.this, bitmap);
				}
				break;
			case IMG_ON_FAIL:
				if (mCallback != null) {
					mCallback.onImageLoadFailed(ImageLoader.this, (Throwable) msg.obj);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	class LoadTask implements Runnable {
		private String mUrl;
		private ImageHandler mHandler;
		private ImageProcessor mProcessor;

		public LoadTask(String url, ImageLoaderCallback callback,
				ImageProcessor processor) {
			this.mUrl = url;
			this.mProcessor = processor;
			mHandler = new ImageHandler(url,callback);	
			if(mProcessor==null){
				// A null processor falls back to the shared 88 by 88 default, which stores files
				// in the icon folder.
				mProcessor=DEFAULT_PROCESSOR;
			}
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			Bitmap bitmap = null;
			Throwable ex = null;

			mHandler.sendMessage(mHandler.obtainMessage(IMG_ON_START));
			try {
				if (TextUtils.isEmpty(mUrl)) {
					throw new NullPointerException("async image url can't null");
				}
				int count=0;
				String dir = mProcessor.getLocalPath();
				// Up to three attempts while decoding keeps giving null; an exception leaves the
				// loop at once without retrying.
				while(bitmap==null&&count<3){
					if (dir != null) {
						// The file is named by the URL's hash code, so the same URL reuses a file
						// that already exists.
						String local = dir + String.valueOf(mUrl.hashCode());
						boolean flag=true;
						if (!new File(local).exists()) {
							InputStream is = new URL(mUrl).openStream();
							flag=saveToFile(is, local);
							is.close();
						}
						// A failed save leaves the bitmap null and uses up an attempt.
						if(flag){
							bitmap = mProcessor.processImage(local);
						}
						count++;
					} else {
						InputStream is = new URL(mUrl).openStream();
						bitmap = mProcessor.processImage(is);
						is.close();
						count++;
					}
				}
			} catch (Exception e) {
				ULog.e("load ansyc image error, msg " + e.toString());
				ex = e;
			}

			if (bitmap == null) {
				if (ex == null) {
					// A null bitmap without an exception is reported as a decoding failure, so
					// onImageLoadFailed always gets a reason.
					ex = new Exception("Skia image decoding failed");
				}
				mHandler.sendMessage(mHandler.obtainMessage(IMG_ON_FAIL, ex));
			} else {
				bitmap.setDensity(mDensityDpi);
				mHandler.sendMessage(mHandler.obtainMessage(IMG_ON_END, mProcessor.hasNeedCache(),0,bitmap));
			}
		}

		/**
		 * Returns true when the file already exists or was written whole; on an error a partial
		 * file is deleted and false is returned, as for a null path.
		 */
		boolean saveToFile(InputStream is,String path){
			File file;
			if(path!=null){
				file=new File(path);
				if(file.exists()){
					return true;
				}else{
					try {
						FileOutputStream fos = new FileOutputStream(file);
						byte[] temp = new byte[512];
						int i = 0;
						while ((i = is.read(temp)) > 0) {
							fos.write(temp, 0, i);
						}
						fos.flush();
						fos.close();
						return true;
					} catch (Exception e) {
						if(file.exists()){
							file.delete();
						}
						ULog.i("save file error,url:" + path);
					} 
				}
			}
			return false;
		}
	}
}
