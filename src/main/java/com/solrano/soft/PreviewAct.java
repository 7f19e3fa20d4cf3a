/*
 * Shows a swipeable full-screen preview of images from the starting intent, in one of three modes
 * chosen by which extra is present. createView picks the mode, the image processor and the button
 * labels. A ViewFlow fed by MyAdapter then reports each page switch. Each switch records the
 * current index and view, animates only the visible placeholder and, for wallpapers, relabels the
 * first button by whether the file is already on disk. Clicks rotate the shown bitmap, set a
 * wallpaper on a worker thread, start a LoadPaperTask download that reports through
 * mProgressHandler, delete the current item, or open a paper dialog.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.config.BasePath;
import com.solrano.base.image.DefaultImageProcessor;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.net.UHttp;
import com.solrano.base.ui.BaseActivity;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.base.utils.UBitmap;
import com.solrano.base.utils.UFile;
import com.solrano.base.utils.ULog;
import com.solrano.base.utils.UMessage;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.app.SoftApp;
import com.solrano.soft.bean.PicDownItem;
import com.solrano.soft.bean.WallPaper;
import com.solrano.soft.control.PaperProcessor;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.LoadDrawable;
import com.solrano.soft.view.PageHintBar;
import com.solrano.soft.view.ViewFlow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class PreviewAct extends BaseActivity {
	/**
	 * Intent keys. createView checks EXTRA_PREVIEW, then EXTRA_URL, then EXTRA_PAPER, so the first
	 * non-null list decides mShowType.
	 */
	public static final String EXTRA_URL = "extraurl";
	public static final String EXTRA_PREVIEW = "extrapreview";
	public static final String EXTRA_PAPER = "extrapaper";
	public static final String EXTRA_SELECT_INDEX = "extraindex";

	ViewFlow mGallery;
	PageHintBar mHitbar;

	/**
	 * Item type depends on the mode: PicDownItem for mode 0, String file paths for mode 1,
	 * WallPaper for mode 2. bindView casts by mode, so an extra holding the wrong type fails with
	 * ClassCastException.
	 */
	ArrayList<Object> mList;

	MyAdapter mAdapter;
	ImageProcessor mProcessor;
	/**
	 * View of the page last reported by onSwitched. It stays null until the first switch and is
	 * read by rotation and by wallpaper setting.
	 */
	AsyncImageView mCurIv;
	/**
	 * The button's visible text doubles as its state: when it equals the preview_paper string a
	 * click sets the wallpaper, otherwise a click starts a download.
	 */
	TextView mFirtBtn;
	View mBottomView;

	/**
	 * Updated only in onSwitched and read through getCurIndex by delete, wallpaper, download and
	 * the progress handler.
	 */
	int mCurIndex;
	int mShowType; // 0:显示网络预览 1:本地图片预览 2:壁纸预览

	@Override
	protected void createView() {
		setContentView(R.layout.act_preview);
		mGallery = (ViewFlow) findViewById(R.id.gallery);
		mHitbar = (PageHintBar) findViewById(R.id.pagebar);
		mBottomView = findViewById(R.id.layout_bottom);
		mFirtBtn = (TextView) findViewById(R.id.btn_paper);

		final Intent intent = getIntent();
		TextView tv = (TextView) findViewById(R.id.btn_more);
		DisplayMetrics display = getResources().getDisplayMetrics();

		mList = (ArrayList<Object>) intent
				.getSerializableExtra(EXTRA_PREVIEW);
		if (mList != null) { // 显示网络预览
			mShowType = 0;
			mHitbar.setVisibility(View.VISIBLE);
			mBottomView.setVisibility(View.GONE);
			mProcessor = new DefaultImageProcessor(display.widthPixels,
					display.heightPixels, -1);
		} else {
			mList = (ArrayList<Object>) intent.getSerializableExtra(EXTRA_URL);
			if(mList != null){ // 本地图片
				mShowType = 1;
				tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_del, 0, 0);
				tv.setText(R.string.preview_del);
				mProcessor = new DefaultImageProcessor(display.widthPixels,
						display.heightPixels, 2);
			}else{ // 壁纸
				// Wallpaper mode is the fallback when neither other extra is present, so mList can
				// still be null here; the empty check below catches that.
				mProcessor = new PaperProcessor(2048, 3 * 1024 * 1024);
				mList = (ArrayList<Object>) intent.getSerializableExtra(EXTRA_PAPER);
				mFirtBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_down_preview, 0, 0);
				mFirtBtn.setText(R.string.download);
				mShowType = 2;
			}
		}

		if (mList == null || mList.isEmpty()) {
			UMessage.show(this, R.string.preview_params_error);
			finish();
			return;
		}

		// An index past the end falls back to the first page, e.g. select 5 with 3 items shows
		// page 0. Negative values are not adjusted.
		int select = intent.getIntExtra(EXTRA_SELECT_INDEX, 0);
		if (select >= mList.size()) {
			select = 0;
		}
		findViewById(R.id.btn_rote).setOnClickListener(mClickListener);
		findViewById(R.id.btn_paper).setOnClickListener(mClickListener);
		tv.setOnClickListener(mClickListener);

		mAdapter = new MyAdapter(this, mList);
		mGallery.setAdapter(mAdapter);
		mGallery.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				mCurIndex = position;
				mHitbar.setLightUp(position);
				// Stop the loading animation of the page being left, so only the visible
				// placeholder animates.
				if (mCurIv != null) {
					LoadDrawable ld = (LoadDrawable) mCurIv.getTag();
					if (ld != null && ld.isRunning()) {
						ld.stop();
					}
				}
				mCurIv = (AsyncImageView) view;
				LoadDrawable ld = (LoadDrawable) mCurIv.getTag();
				if (ld != null && !ld.isRunning()) {
					ld.start();
				}
				
				if(mShowType == 2){ //判断是否下载了当前壁纸
					// No bitmap means the placeholder is still shown. Restore the scale types,
					// which roteBitmap may have switched to FIT_CENTER.
					if(mCurIv.getBitmap() == null){
						mCurIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE,
								ImageView.ScaleType.FIT_CENTER);
					}
					WallPaper wp = (WallPaper) mList.get(position);
					String path = getPaperPath(wp);
					// Re-enabled because a download started on another page leaves the button
					// disabled. The label then follows the file on disk: an existing file at
					// getPaperPath shows the set-wallpaper label.
					mFirtBtn.setEnabled(true);
					if(!TextUtils.isEmpty(path) && new File(path).exists()){
						mFirtBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_wallpaper, 0, 0);
						mFirtBtn.setText(R.string.preview_paper);
					}else{
						mFirtBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_down_preview, 0, 0);
						mFirtBtn.setText(R.string.download);
					}
				}
			}
		});
		
		// Only mode 0 makes the hint bar visible, so the page count is set only here.
		if (mShowType == 0) {
			mHitbar.setTotalPages(mList.size());
		}
		mGallery.setSelection(select);
	}

	/**
	 * A String item is itself the path and a WallPaper maps to its download file. Any other item,
	 * such as a PicDownItem, gives an empty path and nothing happens. The entry is removed even if
	 * File.delete returns false, and the activity closes once the list is empty.
	 */
	public void deleteCurItem() {
		int index = getCurIndex();
		Object obj = mList.get(index);
		String delPath = "";
		if(obj instanceof String){
			delPath = (String) obj;
		}else if (obj instanceof WallPaper) {
			delPath = getPaperPath((WallPaper) obj);
		}
		if(!TextUtils.isEmpty(delPath)){
			File del = new File(delPath);
			del.delete();
			UMessage.show(this, String.format(getString(R.string.preview_del_suc), delPath));
			mList.remove(index);
			mAdapter.notifyDataSetChanged();
			// index now holds the remaining count for the hint bar.
			index = mList.size();
			mHitbar.setTotalPages(index);
			if(index == 0){
				finish();
			}
		}
	}

	/**
	 * Each click turns the shown bitmap a further 90 degrees, so four clicks restore the original
	 * orientation. If rotation throws OutOfMemoryError, the unrotated bitmap is re-applied the
	 * same way.
	 */
	void roteBitmap() {
		Bitmap bt = null;
		if (mCurIv != null) {
			bt = mCurIv.getBitmap();
		}
		if (bt != null) {
			try {
				bt = UBitmap.rotate(bt, 90f);
			} catch (OutOfMemoryError e) {
				// keep the unrotated bitmap
			}
			if (bt != null) {
				if(mShowType == 2){
					mCurIv.setScaleType(ImageView.ScaleType.FIT_CENTER,
							ImageView.ScaleType.FIT_CENTER);
				}
				mCurIv.setDefaultImageBitmap(bt);
				mCurIv.setUrl("");
			}
		}
	}

	int getCurIndex() {
		return mCurIndex;
	}
	
	/**
	 * The file name is the hashCode of the medium image URL appended to the paper download
	 * directory. Download, existence check, delete and wallpaper setting therefore all resolve the
	 * same path. Returns null when wp or its URL is missing.
	 */
	String getPaperPath(WallPaper wp){
		String path = null;
		if(wp != null && !TextUtils.isEmpty(wp.myMideumImg)){
			path = BasePath.getDownloadPath(DownloadManagerAct.PATH_PAPER) + wp.myMideumImg.hashCode();
		}
		return path;
	}
	
	/**
	 * Returns null when the current item is not a WallPaper, as in modes 0 and 1.
	 */
	WallPaper getCurPaper(){
		Object obj = mList.get(getCurIndex());
		WallPaper wp = null;
		if(obj instanceof WallPaper){
			wp = (WallPaper) obj;
		}
		return wp;
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_rote:
				roteBitmap();
				break;
			case R.id.btn_paper:
				if(getString(R.string.preview_paper).equals(mFirtBtn.getText().toString())){
			        //设置壁纸
					((SoftApp) SoftApp.getContext())
					.runInSubThread(new Runnable() {

						@Override
						public void run() {
							try {
								if (mShowType == 2) {
									//查找文件图片设置壁纸
									String path = getPaperPath(getCurPaper());
									// The path is not checked for existence. A missing file makes
									// FileInputStream throw, and the catch below reports failure.
									if (!TextUtils.isEmpty(path)) {
										FileInputStream in = new FileInputStream(new File(path));
										setWallpaper(in);
										in.close();
										UMessage.showTask(PreviewAct.this, getString(R.string.preview_wallpaper_suc));
										return;
									}
								}
								//取图片设置壁纸
								Bitmap bt = mCurIv == null ? null : mCurIv.getBitmap();
								if (bt == null) {
									UMessage.showTask(PreviewAct.this, getString(R.string.preview_wallpaper_failed));
								} else {
									setWallpaper(bt);
									UMessage.showTask(PreviewAct.this, getString(R.string.preview_wallpaper_suc));
								}
							} catch (IOException e) {
								UMessage.showTask(PreviewAct.this, getString(R.string.preview_wallpaper_failed));
							}
						}
					});
				}else{
					// The button stays disabled until mProgressHandler re-enables it on completion
					// or failure for this paper.
					if (mShowType == 2 && mList.size() > 0) {
						int pos = getCurIndex();
						WallPaper wp = (WallPaper) mList.get(pos);
						new LoadPaperTask(mProgressHandler, wp).exe();
						mFirtBtn.setText(R.string.item_loading);
						v.setEnabled(false);
					}
				}
				break;
			case R.id.btn_more:
				if(mShowType == 2){
					ViewUtil.showPaperDialog(PreviewAct.this, getCurPaper());
				}else{
					//删除
					deleteCurItem();
				}
				break;
			}
		}
	};

	/**
	 * Holds mList by reference, so removals in deleteCurItem appear after notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<Object> mData;

		public MyAdapter(Context context, ArrayList<Object> list) {
			mContext = context;
			mData = list;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AsyncImageView iv = null;
			// A new view gets a LoadDrawable placeholder, also kept in its tag, so onSwitched can
			// start and stop it. Recycled views keep theirs and are only rebound.
			if (convertView == null) {
				iv = new AsyncImageView(mContext);
				iv.setFocusable(false);
				iv.setImageProcessor(mProcessor);
				int p = (int) ViewHelper
						.getDimension(mContext, 3);
				iv.setPadding(p, 0, p, 0);
				if(mShowType == 2){
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE,
							ImageView.ScaleType.FIT_CENTER);
				}else{
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
				iv.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				Drawable df = mContext.getResources().getDrawable(
						R.drawable.ic_paper_big);
				LoadDrawable ld = new LoadDrawable(df);
				iv.setTag(ld);
				iv.setDefaultImageDrawable(ld);
				iv.setBackgroundColor(Color.WHITE);
			} else {
				iv = (AsyncImageView) convertView;
			}
			bindView(iv, position);
			return iv;
		}

		/**
		 * Modes 0 and 2 load a URL with the same second argument to setUrl. Mode 1 decodes the
		 * file synchronously, bounded by the width and height held by the processor.
		 */
		void bindView(AsyncImageView iv, int pos) {
			switch (mShowType) {
			case 0: // 网络图片
				PicDownItem info = (PicDownItem) mData.get(pos);
				iv.setUrl(info.actUrl, 2);
				break;
			case 1: //本地图片
				String url = (String) mData.get(pos);
				try{
					// In mode 1 createView always installs a DefaultImageProcessor, so this cast
					// holds.
					DefaultImageProcessor dip = (DefaultImageProcessor) mProcessor;
					Bitmap bt = UBitmap.getThumbnailBitmap(url, dip.width, dip.height);
					if(bt != null){
						iv.setDefaultImageBitmap(bt);
					}
				}catch(OutOfMemoryError e){
					// On OutOfMemoryError the image cache is dumped and the page keeps its
					// placeholder.
					SoftApp.getContext().getImageCache().dump();
				}
				break;
			case 2: //壁纸
				WallPaper wp = (WallPaper) mData.get(pos);
				iv.setUrl(wp.myMideumImg, 2);
				break;
			}
		}
	}

	/**
	 * Runs on both resume and pause, flushing the shared image cache and requesting a collection.
	 */
	void clearCache() {
		SoftApp.getContext().getImageCache().flush();
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		clearCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		clearCache();
	}

	/**
	 * Runs on the main thread, where the activity and this field are created. Messages come from
	 * LoadPaperTask: what -2 is failure, -1 is completion, and any other value is a percentage.
	 */
	Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			WallPaper wp = (WallPaper) msg.obj;
			WallPaper curp = (WallPaper) mList.get(getCurIndex());
			// Messages for a paper other than the current page are dropped, so the button only
			// reflects the visible wallpaper.
			if (wp == null || wp.myId != curp.myId) {
				return;
			}
			switch (msg.what) {
			case -2: // 失败
				UMessage.show(PreviewAct.this,
						String.format(getString(R.string.preview_down_error), wp.myName));
				mFirtBtn.setText(R.string.download);
				mFirtBtn.setEnabled(true);
				break;
			case -1: // 完成
				UMessage.show(PreviewAct.this,
						String.format(getString(R.string.preview_down_finish), wp.myName));
				mFirtBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_wallpaper, 0, 0);
				mFirtBtn.setText(R.string.preview_paper);
				mFirtBtn.setEnabled(true);
				if(mCurIv != null){
					mCurIv.reload(true);
				}
				break;
			default: // 下载中
				// E.g. what 42 shows the loading text followed by "(42%)". The first message from
				// the task carries what 0 and shows 0%.
				mFirtBtn.setText(getString(R.string.item_loading) + "("+msg.what+"%)");
				mFirtBtn.setEnabled(false);
				break;
			}
		}
	};

	/**
	 * 加载器
	 */
	class LoadPaperTask implements Runnable {
		/**
		 * The same object is sent as msg.obj in every message, so the handler can match it by myId
		 * against the current page.
		 */
		private WallPaper wp;
		private Handler handler;

		public LoadPaperTask(Handler handler, WallPaper wp) {
			this.wp = wp;
			this.handler = handler;
		}

		public void exe() {
			((SoftApp) SoftApp.getContext()).runInSubThread(this);
		}

		@Override
		public void run() {
			if (wp == null || TextUtils.isEmpty(wp.myLoadUrl))
				return;
			// Streams myLoadUrl into the getPaperPath file in 4096-byte chunks, creating the
			// parent directory first.
			String path = getPaperPath(wp);
			File df = new File(path);
			UFile.openOrCreatDir(df.getParent());
			try {
				byte[] temp = new byte[4096];
				int i = 0;
				OutputStream os = new FileOutputStream(df);
				UHttp uh = new UHttp();
				HttpURLConnection con = UHttp.getHttpURLConnection(
						SoftApp.getContext(), wp.myLoadUrl, uh, false);
				InputStream is = con.getInputStream();
				// Clamped to at least 1 so the percentage never divides by zero. An unknown length
				// of -1 becomes 1.
				int total = Math.max(1, con.getContentLength());
				handler.obtainMessage(0, total, 0, wp).sendToTarget();
				int send = 0;
				int last = 0;
				while ((i = is.read(temp)) != -1) {
					os.write(temp, 0, i);
					send += i;
					last+= i;
					// Posts progress each time more than 3% of total has arrived since the last
					// post. For total 1,000,000 that is after each 30,001 or more bytes, about 33
					// updates. send * 100L uses long math, because int math overflows past about
					// 21 MB.
					if(last > 0.03 * total){
						last = 0;
						int per = (int) (send * 100L / total);
						handler.obtainMessage(per, wp).sendToTarget();
					}
				}
				os.flush();
				os.close();
				handler.obtainMessage(-1, wp).sendToTarget();
			} catch (IOException e) {
				ULog.e("UFile download File error, msg " + e.toString());
				handler.obtainMessage(-2, wp).sendToTarget();
				// The partial file is removed so the existence check in onSwitched does not treat
				// it as downloaded.
				df.delete();
			}
		}
	}
}
