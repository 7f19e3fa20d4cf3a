package com.solrano.soft;

import static com.solrano.soft.TestHarness.nextStarted;
import static com.solrano.soft.TestHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.BaseActivity;
import com.solrano.soft.bean.CateItem;
import com.solrano.soft.bean.Theme;
import com.solrano.soft.bll.BllHotKey;
import com.solrano.soft.utils.AppInstallManager;
import com.talnotor.soft.R;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** J1 start and tabs, J4/J5 list screens reached from the tabs, against the market stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSandboxAuthority.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class, ShadowTabHosting.Child.class, ShadowTabHosting.Group.class })
public class StartTest {
	// Shared by every test in the class; started before the first test and stopped, with no delay,
	// after the last.
	static HttpServer sServer;
	// Controllers of the screens this test opened, kept newest first because TestHarness.open
	// inserts at index 0.
	final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

	@BeforeClass
	public static void startMarket() throws Exception {
		sServer = TestHarness.startMarket();
	}

	@AfterClass
	public static void stopMarket() {
		sServer.stop(0);
	}

	@Before
	public void freshImageLoader() throws Exception {
		// The executor is replaced first because the previous test's application shut the old one
		// down.
		TestHarness.renewImageExecutor();
		// keys of tasks that an earlier test's screens left running
		Field f = BaseTask.class.getDeclaredField("cacheTask");
		// get(null) reads the static map without an instance; clearing it before each test keeps
		// results independent of test order.
		f.setAccessible(true);
		((java.util.Map<?, ?>) f.get(null)).clear();
	}

	@After
	public void close() {
		TestHarness.close(mOpened);
	}

	<T extends Activity> T open(Class<T> cls, Intent it) {
		return TestHarness.open(mOpened, cls, it);
	}

	// Selects tab i on the host, then returns the child activity that the host's
	// LocalActivityManager now reports as current.
	static Activity tab(MainTabAct host, int i) {
		((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(i);
		return host.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void startsIntoFiveTabsWithHomeData() throws Exception {
		MainTabAct host = open(MainTabAct.class, null);
		// Labels are read from the app's own resource array, so the test follows any change to the
		// text.
		String[] labels = host.getResources().getStringArray(R.array.tab_labels);
		TabHost tabs = (TabHost) host.findViewById(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < 5; i++) {
			TextView label = (TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(labels[i], label.getText().toString());
			// Each tab's child carries its tab index as mType, and the Child shadow's mParent read
			// makes its parent the host itself.
			Activity child = tab(host, i);
			assertEquals(i, ((BaseActivity) child).mType);
			assertSame(host, child.getParent());
		}
		final MainAct home = (MainAct) tab(host, 0);
		// The home list is filled from the market server off the main thread, so the test turns
		// the looper until rows appear instead of checking at once.
		waitFor(() -> home.mAdapters[0] != null && home.mAdapters[0].getCount() > 0);
		// start-up work: installed apps and their update check, hot-key cache for SearchAct
		assertFalse(AppInstallManager.getInstance().getInstanllApps().isEmpty());
		// The installed-app list is already filled when checked above, while the update checker
		// and the hot-key cache may arrive later, so only these two are waited on.
		waitFor(() -> AppInstallManager.getInstance().mUpBll != null && BllHotKey.readCache() != null);
	}

	@Test
	public void categoryOpensCategoryList() throws Exception {
		// open records the host's controller, so the host is destroyed after the test even though
		// only its child is kept here.
		final CateAct cate = (CateAct) tab(open(MainTabAct.class, null), 1);
		waitFor(() -> cate.mAdapter != null && cate.mAdapter.getCount() > 0);
		ListView lv = cate.mListView.getRefreshableView();
		// The row view is built straight from the adapter, and its item_layout is clicked;
		// getItem(0, 0) is taken as the item that row shows.
		cate.mAdapter.getView(0, null, lv).findViewById(R.id.item_layout).performClick();
		CateItem item = (CateItem) cate.mAdapter.getItem(0, 0);
		Intent it = nextStarted();
		assertEquals(SoftCateListAct.class.getName(), it.getComponent().getClassName());
		// Robolectric only records the started Intent, so the list screen is opened from it here.
		final SoftCateListAct list = open(SoftCateListAct.class, it);
		assertEquals(item.className, list.mSubTv.getText().toString());
		// parentId counts from 1: parentId 1 picks entry 0 of app_list_title.
		assertEquals(list.getResources().getStringArray(R.array.app_list_title)[item.parentId - 1], list.mTitleTv.getText().toString());
		waitFor(() -> list.mAdapters[0] != null && list.mAdapters[0].getCount() > 0);
		waitFor(() -> list.mSubCate != null);
		for (int pos : new int[] { 1, 0 }) { // a subcategory, then 全部: the whole category again
			// Each pass opens the dialog from the title button and clicks row pos of the ListView
			// that is the last child of the dialog's main layout, with pos passed as both position
			// and id.
			list.findViewById(R.id.title_search).performClick();
			ViewGroup main = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.main);
			((ListView) main.getChildAt(main.getChildCount() - 1)).performItemClick(null, pos, pos);
		}
		// After the return to the whole category, the screen's category id is again that of the
		// item first clicked.
		assertEquals(item.classId, list.myCid);
	}

	@Test
	public void allSoftwareIsTitledSoftware() throws Exception {
		// With bigclass 1 the title is expected at index 0 of app_list_title, the same one-based
		// offset as parentId above.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SoftCateListAct.class).putExtra("bigclass", 1);
		final SoftCateListAct list = open(SoftCateListAct.class, it);
		// The adapter only has to exist, not be filled, before the title is checked.
		waitFor(() -> list.mAdapters[0] != null);
		assertEquals(list.getResources().getStringArray(R.array.app_list_title)[0], list.mTitleTv.getText().toString());
	}

	@Test
	public void themeOpensItsApps() throws Exception {
		final ThemeAct themes = (ThemeAct) tab(open(MainTabAct.class, null), 2);
		waitFor(() -> themes.mAdapters[0] != null && themes.mAdapters[0].getCount() > 0);
		ListView lv = themes.mListViews[0].getRefreshableView();
		// Header rows come first in the ListView, so the first theme sits at the header count;
		// with one header that is position 1.
		int pos = lv.getHeaderViewsCount();
		Theme theme = (Theme) lv.getItemAtPosition(pos);
		// The click goes through the ListView, so its item-click listener starts SoftListAct,
		// which is then read back with nextStarted.
		lv.performItemClick(null, pos, 0);
		Intent it = nextStarted();
		assertEquals(SoftListAct.class.getName(), it.getComponent().getClassName());
		final SoftListAct list = open(SoftListAct.class, it);
		assertEquals(theme.myName, list.mSubTv.getText().toString());
		waitFor(() -> list.mAdapters[0] != null);
		// The theme's myCount must equal the rows the list loads for that theme.
		assertEquals(theme.myCount, list.mAdapters[0].getCount());
	}

	@Test
	public void doubleBackInTabEndsApp() throws Exception {
		MainTabAct host = open(MainTabAct.class, null);
		Activity home = tab(host, 0);
		// Back is sent to the child, not the host; a single press must leave the host running, and
		// only the second press ends it.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(host.isFinishing());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.isFinishing());
	}

	@Test
	public void menuExitEndsApp() throws Exception {
		MainTabAct host = open(MainTabAct.class, null);
		Activity cate = tab(host, 1);
		// Selecting item id 5 on the category child must finish the host itself, not only the tab.
		cate.onMenuItemSelected(0, new RoboMenuItem(5));
		assertTrue(host.isFinishing());
	}
}
