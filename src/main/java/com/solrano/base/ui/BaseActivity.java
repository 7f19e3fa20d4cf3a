/*
 * Base Activity that applies a skin theme before building its view, runs exec() once just after
 * the first draw pass begins, and sends other Handler messages to handleMsg. A static count of
 * live instances and a static exit flag let exitSystem close every BaseActivity: each one finishes
 * itself in onResume while the flag is set, and the last one destroyed clears it. onResume also
 * rereads the skin index and rebuilds the view when it changed. Subclasses implement createView
 * and may override exec and handleMsg.
 */
package com.solrano.base.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewTreeObserver;

import com.talnotor.soft.R;
import com.baidu.mobstat.StatService;
import com.solrano.base.utils.UPreference;

public abstract class BaseActivity extends Activity {
	private static int mActCount = 0;
	protected static final String KEY_SKIN = "key_skin_index";
	public int mType;

	protected int mSkinIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActCount++;
		// The theme is set before createView so views inflated there pick it up.
		mSkinIndex = UPreference.getInt(this, KEY_SKIN, 0);
		switchSkin(mSkinIndex);
		createView();
		// isFirst makes the listener post only once; the 1 ms delay runs exec after the draw pass
		// instead of inside it.
		mPreListener = new ViewTreeObserver.OnPreDrawListener() {
			boolean isFirst = true;

			public boolean onPreDraw() {
				if (isFirst) {
					isFirst = false;
					mHandler.sendEmptyMessageDelayed(MSG_FIRST_SHOW, 1);
				}
				return true;
			}
		};
		getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(mPreListener);
	}

	/**
	 * 刚打开页面的时候执行方法
	 */
	protected void exec() {

	}

	/**
	 * The what value -1 is taken; a code of -1 passed to executeMethodDelay would run exec again.
	 */
	static final int MSG_FIRST_SHOW = -1;
	private ViewTreeObserver.OnPreDrawListener mPreListener;
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (MSG_FIRST_SHOW == msg.what) {
				exec();
				// The listener is removed only after exec; until then it keeps returning true so
				// drawing goes on.
				getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(mPreListener);
			} else {
				handleMsg(msg.what, msg);
			}
		}
	};

	/**
	 * 切换皮肤后，重刷布局
	 */
	protected void resetView() {
		// By default this only calls createView again; the new theme was already applied by
		// switchSkin.
		createView();
	}

	public void onFresh() {

	}

	protected abstract void createView();

	@Override
	protected void onResume() {
		super.onResume();
		// The flag can be set by exitSystem in any instance, so each BaseActivity that comes back
		// to the front finishes itself and the back stack unwinds.
		if (mIsStopProsses) {
			finish();
		} else {
			StatService.onResume(this);
			int skin = UPreference.getInt(this, KEY_SKIN, 0);
			// Example: stored 1 against current 0 switches to Theme_Blue and rebuilds the view.
			if (skin != mSkinIndex) {
				mSkinIndex = skin;
				switchSkin(mSkinIndex);
				resetView();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);

	}

	/**
	 * 改变皮肤
	 */
	private void switchSkin(int index) {
		// Index 0 and any unknown index give R.style.Theme; only 1 gives Theme_Blue.
		switch (index) {
		case 0:
			setTheme(R.style.Theme);
			break;
		case 1:
			setTheme(R.style.Theme_Blue);
			break;
		default:
			setTheme(R.style.Theme);
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActCount--;
		// When the last instance is destroyed the flag is cleared, so a later launch in the same
		// process is not closed at once.
		if (mActCount == 0) {
			mIsStopProsses = false;
		}
	}

	private static volatile boolean mIsStopProsses = false;

	/**
	 * 退出系统
	 */
	public void exitSystem() {
		mIsStopProsses = true;
		// All notifications this app posted are cancelled before finishing.
		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancelAll();
		finish();
	}

	/**
	 * 返回到桌面
	 */
	public void goToHome() {
		// When embedded in a parent activity, the parent's task is moved to the back instead.
		if (isChild()) {
			getParent().moveTaskToBack(true);
		} else {
			moveTaskToBack(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	protected void handleMsg(int codeNum, Message msg) {
	}

	
	public final void executeMethodDelay(int codeNum, long delayTime) {
		executeMethodDelay(codeNum, delayTime, null);
	}
	
	/**
	 * The Bundle is attached only when non-null; handleMsg later receives this Message with
	 * codeNum as its what.
	 */
	public final void executeMethodDelay(int codeNum, long delayTime, Bundle data) {
		Message msg = mHandler.obtainMessage(codeNum);
		if (data != null) {
			msg.setData(data);
		}
		mHandler.sendMessageDelayed(msg, delayTime);
	}
	
	public final void postDelay(Runnable ru,long delay){
		mHandler.postDelayed(ru, delay);
	}
}
