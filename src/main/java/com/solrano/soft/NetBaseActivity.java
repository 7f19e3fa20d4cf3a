/*
 * Serves as an abstract base for screens that load data over the network. It wraps each layout in
 * a FrameLayout that also holds a loading view, a retry button, an empty-state text and an image
 * used for a download animation. Subclasses supply content visibility, loading and adapter
 * binding; a load calls preperLoad before and finishLoad after, and checkShowAdapter maps the
 * adapter's request state to content, empty or error. It also builds the options menu, sends
 * search to SearchAct and can show a one-time hint overlay for each activity class.
 */
package com.solrano.soft;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.account.LoginAct;
import com.solrano.base.account.UserAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.ui.BaseActivity;
import com.solrano.base.utils.ULog;
import com.solrano.base.utils.UPreference;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.adapter.BaseBllAdapter;
import com.solrano.soft.task.CheckUpdateTask;

public abstract class NetBaseActivity extends BaseActivity {
	protected static final long DOUBLE_EXIT_GAP= 1500;
	FrameLayout mRootView;
	private View mLoadProgresView;
	private TextView mErrorBtn,mEmptyTv;
	private ImageView mImageView;
	
	protected abstract void hideContent();
	protected abstract void showContent();
	protected abstract void setAdapter(BllXmlPull bll,int pos, boolean reload);
	protected abstract void exeLoadTask(int pos,boolean reload);
	protected abstract void changeAdapter(int pos,boolean task);
	
	@Override
	public void setContentView(int layoutResID) {
		// FrameLayout children draw in the order they are added: the layout, then the loading
		// view, then the state views from addStateViews. The later views therefore sit above the
		// content.
		LayoutInflater inflate=LayoutInflater.from(this);
		mRootView=new FrameLayout(this);
		inflate.inflate(layoutResID, mRootView);
		inflate.inflate(R.layout.layout_load, mRootView);
		
		addStateViews();
		
		super.setContentView(mRootView);
		// initProgress looks up views through the activity, which finds them only once the root is
		// installed, so it must follow super.setContentView.
		initProgress();
	}
	
	@Override
	public void setContentView(View view) {
		LayoutInflater inflate=LayoutInflater.from(this);
		mRootView=new FrameLayout(this);
		// Unlike the resource version, the loading view is added before the given view, so here
		// the content draws above it.
		inflate.inflate(R.layout.layout_load, mRootView);
		mRootView.addView(view);
		addStateViews();
		
		super.setContentView(mRootView);
		initProgress();
	}
	
	/** Adds the error button, the empty text and the flying image above the root's content. */
	void addStateViews() {
		mErrorBtn=new Button(this, null, R.attr.textAppearanceSecondary);
		mErrorBtn.setBackgroundResource(R.drawable.bg_item_sel);
		mErrorBtn.setText(R.string.layout_load_empty);
		mErrorBtn.setGravity(Gravity.CENTER);
		mRootView.addView(mErrorBtn,ViewHelper.getFLParam(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		mEmptyTv=new TextView(this, null, R.attr.textAppearanceSecondary);
		mRootView.addView(mEmptyTv,ViewHelper.getFLParam(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mEmptyTv.setText(R.string.layout_empty);
		mEmptyTv.setGravity(Gravity.CENTER);
		
		mImageView=new ImageView(this);
		mImageView.setBackgroundResource(0);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mRootView.addView(mImageView,ViewHelper.getFLParam(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * The key is the subclass's simple name, defaulting to true, so each activity class shows the
	 * hint once. The flag is cleared before showing, so it stays off even if the overlay is never
	 * tapped.
	 */
	void showHitIfNeed(){
		final String actKey=getClass().getSimpleName();
		if(UPreference.getBoolean(this, actKey, true)){
			UPreference.putBoolean(this, actKey, false);
			final ImageView iv=new ImageView(this);
			mRootView.addView(iv);
			firstLaunch();
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setImageResource(R.drawable.hit_list);
			// A semi-transparent black fill goes behind the hint, and a tap removes the overlay.
			iv.setBackgroundColor(0x77000000);
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mRootView.removeView(iv);
				}
			});
		}
	}
	
	protected void firstLaunch(){
		
	}

	void initProgress(){
		mLoadProgresView=findViewById(R.id.layout_load);
		mLoadProgresView.setVisibility(View.GONE);
		mErrorBtn.setVisibility(View.GONE);
		mEmptyTv.setVisibility(View.GONE);
		mImageView.setVisibility(View.GONE);
		// Retry hides the button and reloads through onFresh.
		mErrorBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mErrorBtn.setVisibility(View.GONE);
				onFresh();
			}
		});
	}
	
	/** 
	 * 开启下载动画并下载，并不会真正下载，只是负责显示动画和调用下载
	 * @param v 负责执行动画的View，如果有此View，则以此View开始执行动画
	 * @param fs 真正下载的时候所需要的FileSeed对象
	 */
	public void startDownAnima(View v,final FileSeed fs){
		// If the snapshot fails, whether from running out of memory or from a null cache, the
		// download starts at once without animation.
		Bitmap bt=null;
		try {
			bt=getViewBitmap(v);
		} catch (OutOfMemoryError e) {
		}
		if(bt==null){
			DownloadManager.getInstance().downLoad(this,fs,true);
		}else{
			mImageView.setImageBitmap(bt);
			AnimationSet anima=new AnimationSet(false);
			// 1800 degrees is five full turns about the image's centre.
			final RotateAnimation rote = new RotateAnimation(0,1800,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
			rote.setInterpolator(new LinearInterpolator());
			anima.addAnimation(rote);
			
			// With no pivot given, the shrink is about the image's top-left corner.
			ScaleAnimation scale = new ScaleAnimation(1,0,1,0);   
			scale.setInterpolator(new AccelerateInterpolator());
			anima.addAnimation(scale);
			
		    int[] location = new int[2];
			v.getLocationOnScreen(location);
			DisplayMetrics dis = getResources().getDisplayMetrics(); 
			// The vertical path runs from the view's screen y to 30 px above the bottom of the
			// display. The horizontal path runs from its screen x to nine tenths of the width, for
			// example 432 on a 480 px screen.
			TranslateAnimation transY=new TranslateAnimation(0,0,location[1],dis.heightPixels-30);
			transY.setInterpolator(new MyInterpolator(0.3f));
			anima.addAnimation(transY);
			
			TranslateAnimation transX=new TranslateAnimation(location[0],dis.widthPixels*9/10,0,0);
			transX.setInterpolator(new AccelerateInterpolator());
			anima.addAnimation(transX);

			anima.setFillAfter(false);
			// All four parts share the 500 ms duration.
			anima.setDuration(500);
			transY.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					mImageView.setVisibility(View.VISIBLE);
					mImageView.bringToFront();
				}
				public void onAnimationRepeat(Animation animation) {
				}
				// The download starts only here, after the image is hidden and released, so the
				// animation plays first.
				public void onAnimationEnd(Animation animation) {
					rote.cancel();
					mImageView.setVisibility(View.GONE);
					mImageView.clearAnimation();
					mImageView.setImageResource(0);
					DownloadManager.getInstance().downLoad(NetBaseActivity.this,fs,true);
				}
			});
			mImageView.startAnimation(anima);
		}
	}
	
	private Bitmap getViewBitmap(View v) {
		v.clearFocus();
    	v.setPressed(false);
         
       	 //能够将图片产生缓存的标志位，在不是调用draw方法中，是不会自动缓存的，要设置此标示
       	 boolean willNotCache = v.willNotCacheDrawing();
       	 v.setWillNotCacheDrawing(false);
         
       	 int color = v.getDrawingCacheBackgroundColor();
       	 // A background of 0 gives a transparent cache. A cache built with a non-zero colour is
       	 // destroyed first so that it is rebuilt.
       	 v.setDrawingCacheBackgroundColor(0);
       	 
       	 if (color != 0) {
	            v.destroyDrawingCache();
	     }
	     v.buildDrawingCache();
	     Bitmap cacheBitmap = v.getDrawingCache();
	     if (cacheBitmap == null) {
	    	 ULog.e("failed getViewBitmap(" + v + ")", new RuntimeException());
	    	 v.setWillNotCacheDrawing(willNotCache);
	    	 v.setDrawingCacheBackgroundColor(color);
	    	 return null;
	     }
    	 
	     // The cache is destroyed just below, so an independent copy is what gets returned.
	     Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
	     //清理工作
	     v.destroyDrawingCache();
	     v.setWillNotCacheDrawing(willNotCache);
	     v.setDrawingCacheBackgroundColor(color);
       	 
       	 return bitmap;
    }
	
	class MyInterpolator implements Interpolator{
		float mCenter;

		public MyInterpolator(float center) {
			mCenter=center;
		}
		
		/**
		 * The curve is 0 at input 0 and 1 at input 1 but dips below zero in between: at 0.3 it
		 * gives -0.225, its lowest point. The image therefore first moves against its path, then
		 * speeds to the end.
		 */
		public float getInterpolation(float input) {
			return 2.5f*input*input-1.5f*input;
		}
	}
	
	/**
	 * Item ids equal array indexes, which onMenuItemSelected maps: 0 refresh, 1 settings, 2 help,
	 * 3 update check, 4 account, 5 exit. Any other id does nothing.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		String[] arrays=getResources().getStringArray(R.array.app_menu);
		for (int i = 0; i < arrays.length; i++) {
			menu.add(0, i, i, arrays[i]);
		}
		return true;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			onFresh();
			break;
		case 1:
			startActivity(new Intent(this, SettingAct.class));
			break;
		case 2:
			startActivity(new Intent(this,HelpAct.class));
			break;
		case 3:
			new CheckUpdateTask(this,true).exec();
			break;
		case 4:
			if(!BllData.IsLogin()){
				startActivity(new Intent(this, LoginAct.class));
			}else{
				startActivity(new Intent(this, UserAct.class));
			}
			break;
		case 5:
			exitSystem();
			break;

		default:
			break;
		}
		return true;
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning true marks the search request as handled after SearchAct opens.
		startActivity(new Intent(this, SearchAct.class));
		return true;
	}

	protected void preperLoad(){
		preperLoad(Gravity.CENTER_VERTICAL);
	}
	
	protected void preperLoad(int gravity){
		FrameLayout.LayoutParams fl=(FrameLayout.LayoutParams) mLoadProgresView.getLayoutParams();
		// Horizontal centring is always added, so the default CENTER_VERTICAL centres the view on
		// both axes.
		fl.gravity=gravity|Gravity.CENTER_HORIZONTAL;
		mLoadProgresView.setLayoutParams(fl);
		mLoadProgresView.setVisibility(View.VISIBLE);
		// Error, empty and content are hidden so only the progress view shows.
		hideLoadErrorView();
		hideEmptyView();
		hideContent();
	}
	
	protected void finishLoad(){
		mLoadProgresView.setVisibility(View.GONE);
		mErrorBtn.setVisibility(View.GONE);
		mEmptyTv.setVisibility(View.GONE);
		showContent();
	}
	
	protected void showLoadErrorView(){
		// The error and empty views exclude each other, since showing either one hides the other
		// first.
		hideEmptyView();
		mErrorBtn.setVisibility(View.VISIBLE);
	}
	
	protected void hideLoadErrorView(){
		mErrorBtn.setVisibility(View.GONE);
	}
	
	protected void showEmptyView(){
		hideLoadErrorView();
		showEmptyView(Gravity.CENTER);
	}
	
	protected void showEmptyView(int gravity){
		FrameLayout.LayoutParams fl=(FrameLayout.LayoutParams) mEmptyTv.getLayoutParams();
		fl.gravity=gravity;
		mEmptyTv.setLayoutParams(fl);
		mEmptyTv.setVisibility(View.VISIBLE);
	}

	protected void hideEmptyView(){
		mEmptyTv.setVisibility(View.GONE);
	}
	
	protected void exeLoadTask(){
		exeLoadTask(0,false);
	}
	
	protected void changeAdapter(){
		changeAdapter(0, false);
	}
	
	/**
	 * State 0 means no data and shows the empty view; -1 shows content; any other value shows the
	 * retry button. A null adapter changes nothing and returns true. Otherwise the result is true
	 * only for state -1.
	 */
	protected boolean checkShowAdapter(BaseBllAdapter adapter){
		boolean have=true;
		if(adapter!=null){
			int dataState=adapter.getNetRequestState();
			if(dataState==0){
				showEmptyView();
				have=false;
			}else if(dataState==-1){
				finishLoad();
			}else{
				showLoadErrorView();
				have=false;
			}
		}
		return have;
	}
}
