/*
 * Base for category list screens that pair a sliding category menu with a menu bar of tabs and a
 * swipeable workspace of pages. Tab clicks and workspace swipes stay in step through shared
 * indices: a tab click scrolls the workspace, and a finished swipe clicks the tab at the same
 * index. The menu bar's current position drives loading and adapter changes. Page adapters can be
 * kept in a weak cache that is emptied when the screen stops. Subclasses supply the initial title
 * and decide in onCateSelect whether a category pick closes the menu.
 */
package com.solrano.soft;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.ui.view.MenuBar;
import com.solrano.base.ui.view.WorkspaceView;
import com.solrano.soft.adapter.BaseBllAdapter;
import com.solrano.soft.view.SlideView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 支持listView切换adapter页面逻辑
 */
public abstract class BaseCateListAct extends NetBaseActivity {

	protected SlideView mSlideView;
	protected MenuBar mMenuView;
	protected ListView mCatesView;
	//缺省页面workspaceview
	protected WorkspaceView mWorkView;
	protected TextView mSubTv;
	
	/**
	 * The values are weak references, so a cached adapter can be collected while nothing else
	 * holds it; the map itself is cleared in onStop.
	 */
	private HashMap<String, WeakReference<BaseBllAdapter>> myAdapterCache = new HashMap<String, WeakReference<BaseBllAdapter>>();

	protected abstract String getInitTitle();

	/**
	 * Must run after a content view holding every looked-up id has been set, because each lookup
	 * is cast and used right away.
	 */
	protected void setupViews() {
		mSlideView = (SlideView) findViewById(R.id.layout_cate);
		mCatesView = (ListView) findViewById(R.id.listmenu);
		mMenuView = (MenuBar) findViewById(R.id.sub_menu);
		mWorkView = (WorkspaceView) findViewById(R.id.workspace);
		mSubTv = (TextView) findViewById(R.id.title_cate);
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setBackgroundResource(R.drawable.btn_game);
		tv.setText(getInitTitle());
		setSubTitle(getString(R.string.all));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mCatesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int po,
					long id) {
				// Only a true result from the subclass hides the slide menu; false leaves it open.
				if (onCateSelect(parent.getItemAtPosition(po))) {
					mSlideView.hideMenu(true);
				}
			}
		});

		mMenuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int po,
					long id) {
				// Marks the tab, moves the workspace to the same index, then lets subclasses
				// react; by default they reload the adapter for that position.
				mMenuView.setClickedView(view);
				mWorkView.scrollToScreen(po);
				onMenuSelect(po);
			}
		});

		mWorkView.setOnScreenChangeListener(new WorkspaceView.OnScreenChangeListener() {
			@Override
			public void toScreen(int position) {
				// Workspace screens and menu children share indices; a disabled tab is not
				// clicked, so its screen is shown without a reload.
				View v = mMenuView.getChildAt(position);
				if (v.isEnabled()) {
					v.performClick();
				}
			}
		});

		findViewById(R.id.title_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSearchRequested();
					}
				});
	}

	protected abstract boolean onCateSelect(Object obj);

	protected void onMenuSelect(int position) {
		changeAdapter(position, true);
	}

	protected void setSubTitle(String text) {
		if (text != null) {
			mSubTv.setText(text);
		}
	}

	public void onFresh() {
		super.onFresh();
		// Forces a reload for whichever tab is current, whereas the no-argument exeLoadTask below
		// loads without forcing a reload.
		exeLoadTask(mMenuView.getCurrentPos(), true);
	}

	@Override
	protected void exeLoadTask() {
		exeLoadTask(mMenuView.getCurrentPos(), false);
	}

	protected void changeAdapter(boolean reload) {
		changeAdapter(mMenuView.getCurrentPos(), reload);
	}

	@Override
	protected void showContent() {
		mWorkView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideContent() {
		mWorkView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Because the cache is dropped on stop, adapters are rebuilt after the screen comes back.
		myAdapterCache.clear();
	}

	/**
	 * Returns the cached adapter while it is still reachable and null otherwise; an entry whose
	 * adapter was collected is removed, so the map does not keep dead keys.
	 */
	BaseBllAdapter getCacheAdapter(String key) {
		//从缓存中取出adapter
		WeakReference<BaseBllAdapter> adapter = myAdapterCache.get(key);
		if (adapter != null) {
			if (adapter.get() != null) {
				return adapter.get();
			} else {
				//引用已被回收，移除该键
				myAdapterCache.remove(key);
			}
		}
		return null;
	}
	
	/**
	 * Returns false and caches nothing for an empty key or a null adapter; a repeated key replaces
	 * the earlier entry.
	 */
	boolean cacheAdapter(String key, BaseBllAdapter adapter) {
		if (TextUtils.isEmpty(key) || adapter == null) {
			return false;
		}
		
		myAdapterCache.put(key, new WeakReference<BaseBllAdapter>(adapter));
		return true;
	}
}
