/*
 * An ImageView that fetches a bitmap for a URL through ImageRequest and shows a placeholder until
 * it arrives, first checking the application-wide image cache. setUrl decides whether any load
 * happens at all. An unchanged URL that already has a bitmap is kept, and an empty URL, or a
 * disallowed level-0 load, shows the placeholder. Otherwise reload shows a cached bitmap or starts
 * a request with this view as its callback. The request callbacks store the result, switch the
 * scale type and notify the OnLoadImageListener. mRequest holds the single pending request, and a
 * non-null value both means "loading" and blocks a second reload.
 */
package com.solrano.base.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solrano.base.image.ImageProcessor;
import com.solrano.base.image.ImageRequest;
import com.solrano.base.ui.app.BaseApplication;

public class AsyncImageView extends ImageView implements ImageRequest.ImageRequestCallback {
	/**
	 * Any nonzero level, such as this one, lets setUrl load even when the application reports that
	 * loading is not allowed; level 0 obeys that check.
	 */
	public static final int LEVEL_ALWAYS_LOAD = 1;
	/**
	 * 定义图片来源的枚举
	 * 
	 */
	enum ImageSource {
		IMAGE_SOURCE_UNKWON, //未知
		IMAGE_SOURCE_RESOURCE, //资源
		IMAGE_SOURCE_DRAWABLE, //drawable
		IMAGE_SOURCE_BITMAP //bitmap
	}

	/**
	 * 定义图片下载的监听器
	 * 
	 * 
	 */
	public interface OnLoadImageListener {
		void onLoadStarted(AsyncImageView view);

		void onLoadEnded(AsyncImageView view, Bitmap bitmap);

		void onLoadFailed(AsyncImageView view, Throwable throwable);
	}
	
	/**
	 * While true, setUrl takes bitmaps only from the cache and starts no request.
	 */
	private boolean mPause;
	private ImageRequest mRequest;
	private String mUrl;
	private int mDefaultResId;
	private Bitmap mDefaultBitmap;
	private Drawable mDefaultDrawable;
	private ImageSource mDefaultSource;
	private OnLoadImageListener mLoadListener;
	private ImageProcessor mProcessor;
	/**
	 * Bitmap obtained for mUrl from the cache or a finished request; null while the placeholder is
	 * shown, and setDefaultImage does nothing while it is set.
	 */
	private Bitmap mBitmap;
	/**
	 * Placeholder scale type; mType is used for a loaded bitmap, and neither is applied unless
	 * this one is non-null.
	 */
	private ImageView.ScaleType mDefType;
	private ImageView.ScaleType mType;
	private int mLevel;

	public AsyncImageView(Context context) {
		this(context, null);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDefault();
	}

	/**
	 * 设置图片地址，若地址相同且图片已加载则不做处理
	 * 
	 * @param url
	 *            图片网络地址
	 */
	public void setUrl(String url) {
		setUrl(url, 0);
	}

	public void setUrl(String url, int level) {
		mLevel = level;
		// The same URL whose bitmap is already present is left alone, so calling setUrl("a") again
		// after "a" has loaded does nothing except store the new level.
		if (mBitmap != null && !TextUtils.isEmpty(url) && url.equals(mUrl)) {
			return;
		}
		// Clears any pending request for the old URL before mUrl changes, which also unblocks the
		// reload below.
		stopLoading();
		mUrl = url;
		if(TextUtils.isEmpty(mUrl) || (!BaseApplication.getContext().isAllowLoad() && mLevel == 0)) {
			// Cleared first because setDefaultImage skips the placeholder while a loaded bitmap is
			// set.
			mBitmap = null;
			setDefaultImage();
			return;
		}
		if(TextUtils.isEmpty(mUrl)) {
			return;
		}
		if(!mPause) {
			reload();
		} else {
			mBitmap = getCacheBitmap(mUrl);
			if(mBitmap != null) {
				setImageBitmap(mBitmap);
			} else {
				setDefaultImage();
			}
		}
	}

	/**
	 * 停止取图片动作
	 */
	public void stopLoading() {
		// Clears mRequest here instead of relying on onImageRequestCancell, so isLoading is false
		// as soon as this returns.
		if (isLoading()) {
			mRequest.cancell();
			mRequest = null;
		}
	}

	/**
	 * 是否正在加载图片
	 */
	public boolean isLoading() {
		return mRequest != null;
	}

	public boolean isLoad() {
		return mRequest == null && mBitmap != null;
	}

	/**
	 * 初始化默认属性
	 */
	private void initDefault() {
		mDefaultSource = ImageSource.IMAGE_SOURCE_UNKWON;
		mPause = false;
	}

	public void setScaleType(ScaleType defType, ScaleType type) {
		mDefType = defType;
		mType = type;
	}

	/**
	 * 再次加载图片
	 */
	public void reload() {
		reload(false);
	}

	/**
	 * 再次加载图片
	 */
	public void reload(boolean force) {
		if (mRequest != null || TextUtils.isEmpty(mUrl))
			return;
		// With force true the cache is skipped, so a new request always starts; the null bitmap
		// lets setDefaultImage show the placeholder meanwhile.
		mBitmap = null;
		if (!force) {
			mBitmap = getCacheBitmap(mUrl);
		}
		if (mBitmap != null) {
			setImageBitmap(mBitmap);
		} else {
			setDefaultImage();
			mRequest = new ImageRequest(mUrl, mProcessor, this);
			mRequest.load(getContext());
		}
	}

	/**
	 * Overridable lookup into the application's image cache, used by reload and by setUrl while
	 * paused.
	 */
	protected Bitmap getCacheBitmap(String key) {
		return BaseApplication.getContext().getImageCache().get(mUrl);
	}
	
	/**
	 * Pausing cancels nothing; only a change from paused to unpaused calls reload, which shows a
	 * cached bitmap or requests mUrl.
	 */
	public void setPause(boolean pause) {
		if(mPause != pause) {
			mPause = pause;
			 if(!mPause) {
				reload(false);
			}
		}
	}

	/**
	 * 设置图片下载的监听器
	 * 
	 * @param l
	 */
	public void setOnLoadListener(OnLoadImageListener l) {
		mLoadListener = l;
	}

	public void setImageProcessor(ImageProcessor processor) {
		mProcessor = processor;
	}

	/**
	 * 设置默认图片，用默认图标方式
	 * 
	 * @param resId
	 */
	public void setDefaultImageResource(int resId) {
		mDefaultSource = ImageSource.IMAGE_SOURCE_RESOURCE;
		mDefaultResId = resId;
		setDefaultImage();
	}

	/**
	 * 设置默认图片，用drawable方式
	 * 
	 * @param drawable
	 */
	public void setDefaultImageDrawable(Drawable drawable) {
		mDefaultSource = ImageSource.IMAGE_SOURCE_DRAWABLE;
		mDefaultDrawable = drawable;
		this.setDefaultImage();
	}

	/**
	 * 设置默认图片，用bitmap方式
	 * 
	 * @param bitmap
	 */
	public void setDefaultImageBitmap(Bitmap bitmap) {
		mDefaultSource = ImageSource.IMAGE_SOURCE_BITMAP;
		mDefaultBitmap = bitmap;
		this.setDefaultImage();
	}

	/**
	 * Falls back to mDefaultBitmap even when the placeholder came from a resource or drawable, in
	 * which case this can return null.
	 */
	public Bitmap getBitmap() {
		return mBitmap != null ? mBitmap : mDefaultBitmap;
	}

	void setDefaultImage() {
		if (mBitmap != null)
			return;
		if(mDefType != null) {
			setScaleType(mDefType);
		}
		// IMAGE_SOURCE_UNKWON, the initial state, leaves whatever image is already shown.
		switch (mDefaultSource) {
		case IMAGE_SOURCE_BITMAP:
			this.setImageBitmap(mDefaultBitmap);
			break;
		case IMAGE_SOURCE_DRAWABLE:
			this.setImageDrawable(mDefaultDrawable);
			break;
		case IMAGE_SOURCE_RESOURCE:
			this.setImageResource(mDefaultResId);
			break;
		case IMAGE_SOURCE_UNKWON:
		default:
			break;
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		if(mDefType != null) {
			// Identity with mBitmap marks a loaded image and gets mType; placeholders and any
			// other bitmap get mDefType.
			if(bm != null && bm == mBitmap) {
				setScaleType(mType);
			} else {
				setScaleType(mDefType);
			}
		}
		super.setImageBitmap(bm);
	}

	@Override
	public void onImageRequestStarted(ImageRequest request) {
		if (mLoadListener != null) {
			mLoadListener.onLoadStarted(this);
		}
	}

	@Override
	public void onImageRequestEnded(ImageRequest request, Bitmap bitmap) {
		// Assigned before setImageBitmap so its identity check selects the loaded scale type.
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		if (mLoadListener != null) {
			mLoadListener.onLoadEnded(this, bitmap);
		}
		// Cleared after the listener, so isLoading() is still true inside onLoadEnded; a request
		// the listener started stays.
		if (mRequest == request)
			mRequest = null;
	}

	@Override
	public void onImageRequestFailed(ImageRequest request, Throwable throwale) {
		// Cleared before the listener runs so the listener can call reload; the placeholder stays
		// on screen.
		mRequest = null;
		if (mLoadListener != null) {
			mLoadListener.onLoadFailed(this, throwale);
		}
	}

	@Override
	public void onImageRequestCancell(ImageRequest request) {
		mRequest = null;
		if (mLoadListener != null) {
			// Cancellation reaches the listener as a failure with a null throwable.
			mLoadListener.onLoadFailed(this, null);
		}
	}
}
