/*
 * Application subclass holding process-wide services: a static reference to itself, an image
 * cache, a lazily built fixed thread pool, a concurrent map of shared objects, and weakly held
 * low-memory listeners. A flag read from the ICONS_KEY preference at startup is kept current by a
 * SharedPreferences change listener and returned by isAllowLoad. onLowMemory notifies live
 * listeners and prunes cleared ones; onTerminate unregisters the preference listener and shuts the
 * pool down.
 */
package com.solrano.base.ui.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solrano.base.config.BaseAppParam;
import com.solrano.base.image.ImageCache;
import com.solrano.base.utils.ULog;
import com.solrano.base.utils.UPreference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseApplication extends Application {

	public interface OnLowMemoryListener {
		void onLowMemoryReceived();
	}

	/**
	 * Set in the constructor, so getContext returns the instance even before onCreate runs.
	 */
	static BaseApplication mContext;

	private ImageCache mImageCache;

	/**
	 * Weak references keep registration from holding listeners in memory; cleared entries are
	 * pruned in onLowMemory.
	 */
	private final ArrayList<WeakReference<OnLowMemoryListener>> mLowListener;

	private final ConcurrentHashMap<String, Object> mSofts;
	private ThreadFactory mThreadFactory = new ThreadFactory() {
		private AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			// Threads are named SoftThread#1, SoftThread#2 and so on; AtomicInteger keeps numbers
			// distinct when threads are created concurrently.
			return new Thread(r, "SoftThread#" + mCount.getAndIncrement());
		}
	};

	public BaseApplication() {
		mContext = this;
		mLowListener = new ArrayList<WeakReference<OnLowMemoryListener>>(3);
		mSofts = new ConcurrentHashMap<String, Object>();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ULog.init(BaseApplication.this);
		BaseAppParam.init(mContext);
		mImageCache = new ImageCache(BaseApplication.this);
		// Read once here with a default of true; later changes arrive through mPreferenceListener.
		mAllowExcutorService = UPreference.getBoolean(mContext, ICONS_KEY, true);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(
				mPreferenceListener);
	}

	/**
	 * Kept in a field because SharedPreferences holds change listeners only weakly, and an
	 * unreferenced listener could be collected and stop receiving updates.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (ICONS_KEY.equals(key)) {
				boolean allow = sharedPreferences.getBoolean(ICONS_KEY, true);
				if (mAllowExcutorService != allow) {
					mAllowExcutorService = allow;
				}
			}
		}
	};

	private ExecutorService mExecutorService;

	/**
	 * Built on first call with one thread per available processor, so 4 cores give 4 threads;
	 * after closeExcutor clears it, the next call builds a new pool.
	 */
	public ExecutorService getExecutor() {
		if (mExecutorService == null) {
			int num = Runtime.getRuntime().availableProcessors();
			mExecutorService = Executors.newFixedThreadPool(num, mThreadFactory);
		}
		return mExecutorService;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	boolean mAllowExcutorService;

	public boolean isAllowLoad() {
		return mAllowExcutorService;
	}

	/**
	 * Unlike isAllowLoad, this reads the preference on every call instead of caching it.
	 */
	public boolean isAllowCheck() {
		return UPreference.getBoolean(BaseApplication.this, CHECK_KEY, true);
	}

	/**
	 * 获取缓存
	 */
	public ConcurrentHashMap<String, Object> getSofts() {
		return mSofts;
	}

	public void registerLowMemoryListener(OnLowMemoryListener lis) {
		if (lis != null) {
			mLowListener.add(new WeakReference<OnLowMemoryListener>(lis));
		}
	}

	/**
	 * Matches by identity, skips cleared entries and removes only the first match.
	 */
	public void unregisterLowMemoryListener(OnLowMemoryListener lis) {
		if (lis != null) {
			for (int i = 0; i < mLowListener.size(); i++) {
				OnLowMemoryListener lis1 = mLowListener.get(i).get();
				if (lis1 != null) {
					if (lis1 == lis) {
						mLowListener.remove(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * 当内存不足时候，通知监听者
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ULog.w("app low Memory !!!");
		// After a removal i is decremented so the entry shifted into slot i is not skipped: with
		// [A, cleared, B], removing at 1 steps back to 0, then 1 reaches B.
		for (int i = 0; i < mLowListener.size(); i++) {
			OnLowMemoryListener lis = mLowListener.get(i).get();
			if (lis == null) {
				mLowListener.remove(i);
				i--;
			} else {
				lis.onLowMemoryReceived();
			}
		}

		Runtime.getRuntime().gc();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(
				mPreferenceListener);
		closeExcutor();
	}

	void closeExcutor() {
		if (mExecutorService != null) {
			// shutdown lets queued work finish but refuses new tasks; nulling the field lets
			// getExecutor build a fresh pool.
			mExecutorService.shutdown();
			mExecutorService = null;
		}
	}

	public static BaseApplication getContext() {
		return mContext;
	}

	static final String CHECK_KEY = "keyupdates";
	static final String ICONS_KEY = "keyicons";
}
