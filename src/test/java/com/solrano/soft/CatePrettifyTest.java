/*
 * Checks the category, theme, prettify, settings and help screens against the local market server;
 * their loads finish asynchronously, so tests poll with TestHarness.waitFor instead of pumping a
 * queue. Screens are opened through open(), which records their controllers for stopMarket to
 * close. Failure cases start broken(), a server that answers every request with status 500, and
 * switch the app between it and the market with TestHarness.proxyTo. The item and click helpers
 * shift positions by a ListView's header count, so index 0 means the first data row in lists and
 * grids alike.
 */
package com.solrano.soft;

import static com.solrano.soft.TestHarness.nextStarted;
import static com.solrano.soft.TestHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.solrano.base.bll.CPage;
import com.solrano.base.ui.app.BaseApplication;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.soft.bean.Prettify;
import com.solrano.soft.bean.RPCate;
import com.solrano.soft.bean.Theme;
import com.solrano.soft.bll.BllPrettify;
import com.solrano.soft.utils.AppInstallManager;
import com.talnotor.soft.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J3 categories, J6 themes, J7 prettify, J22 settings, J23 help, against the market stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSandboxAuthority.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class, ShadowTabHosting.Child.class, ShadowTabHosting.Group.class })
public class CatePrettifyTest {
	// mBroken is set only by broken() and is stopped after the test if it was created.
	HttpServer mServer, mBroken;
	final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

	@Before
	public void startMarket() throws Exception {
		mServer = TestHarness.startMarket();
		TestHarness.renewImageExecutor();
	}

	@After
	public void stopMarket() {
		TestHarness.close(mOpened);
		mServer.stop(0);
		if (mBroken != null)
			mBroken.stop(0);
		// proxyTo leaves these properties set; clearing them sends the next test direct again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** A server that fails every request (a refused proxy would make the JVM fall back to direct connections). */
	HttpServer broken() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 uses the system default.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			// A length of -1 sends the status with no body.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		s.start();
		mBroken = s;
		return s;
	}

	<T extends Activity> T open(Class<T> cls, Intent it) {
		return TestHarness.open(mOpened, cls, it);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Object item(AdapterView<?> v, int i) {
		// Grids have no headers, so their positions are used as given.
		return v.getItemAtPosition(v instanceof ListView ? ((ListView) v).getHeaderViewsCount() + i : i);
	}

	static void click(AdapterView<?> v, int i) {
		v.performItemClick(null, v instanceof ListView ? ((ListView) v).getHeaderViewsCount() + i : i, 0);
	}

	@Test
	public void categoriesSideBySideGameHalfOpensGameCategory() throws Exception {
		final CateAct cate = open(CateAct.class, null);
		waitFor(() -> cate.mAdapter != null && cate.mAdapter.getCount() > 0);
		// Each row pairs one software category with one game category, so three of each make three
		// rows.
		assertEquals(3, cate.mAdapter.getCount()); // three software and three game categories
		// Row 1 is built straight from the adapter: item_title is its software half and
		// item_title1 its game half.
		View row = cate.mAdapter.getView(1, null, cate.mListView.getRefreshableView());
		assertEquals("影音播放", text(row, R.id.item_title));
		assertEquals("动作射击", text(row, R.id.item_title1));
		// Clicking the game half opens that game category's list, with its big class, category id
		// and name as extras.
		row.findViewById(R.id.item_layout1).performClick();
		Intent it = nextStarted();
		assertEquals(SoftCateListAct.class.getName(), it.getComponent().getClassName());
		assertEquals(2, it.getIntExtra("bigclass", 0));
		assertEquals(22, it.getIntExtra("classid", 0));
		assertEquals("动作射击", it.getStringExtra("extramsg"));
	}

	@Test
	public void categoryButtonsOpenTheirScreens() throws Exception {
		final CateAct cate = open(CateAct.class, null);
		waitFor(() -> cate.mAdapter != null); // a load left running would keep its task key from later screens
		cate.findViewById(R.id.cate_soft).performClick();
		assertEquals(1, nextStarted().getIntExtra("bigclass", 0));
		cate.findViewById(R.id.cate_game).performClick();
		Intent game = nextStarted();
		assertEquals(SoftCateListAct.class.getName(), game.getComponent().getClassName());
		assertEquals(2, game.getIntExtra("bigclass", 0));
		// The remaining buttons each open one screen, checked pairwise against the classes below.
		int[] ids = { R.id.cate_paper, R.id.cate_ring, R.id.title_search };
		Class<?>[] screens = { WallPaperAct.class, RingAct.class, SearchAct.class };
		for (int i = 0; i < ids.length; i++) {
			cate.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
	}

	/** A failed first load offers the retry button; a failed refresh keeps the lists shown. */
	@Test
	public void categoriesRetryAfterFailureAndKeepListsOnFailedRefresh() throws Exception {
		HttpServer broken = broken();
		TestHarness.proxyTo(broken);
		final CateAct cate = open(CateAct.class, null);
		// Child 2 of the root view is the retry view, made visible when the first load fails.
		final View retry = cate.mRootView.getChildAt(2);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(0, cate.mAdapter.getCount());

		TestHarness.proxyTo(mServer);
		retry.performClick();
		waitFor(() -> cate.mAdapter.getCount() == 3);
		final Object before = cate.mAdapter;

		TestHarness.proxyTo(broken);
		// Refreshing while the proxy fails still installs a new adapter holding the three earlier
		// rows, and the retry view stays hidden.
		cate.onMenuItemSelected(0, new RoboMenuItem(0)); // menu "refresh"
		waitFor(() -> cate.mAdapter != before);
		assertEquals(3, cate.mAdapter.getCount());
		assertEquals("系统工具", cate.mAdapter.getItem(0, 0).className);
		assertEquals("休闲益智", cate.mAdapter.getItem(0, 1).className);
		assertEquals(View.GONE, retry.getVisibility());
	}

	@Test
	public void themeTabsSortedAndRefreshShowsNewReads() throws Exception {
		final ThemeAct themes = open(ThemeAct.class, null);
		waitFor(() -> themes.mAdapters[0] != null);
		String[] tabs = themes.getResources().getStringArray(R.array.theme_menu);
		assertEquals("推荐", tabs[0]);
		ListView mostRead = themes.mListViews[0].getRefreshableView();
		int[] byReads = { 1, 3, 2 }; // read 3200, 2600, 2100 times
		for (int i = 0; i < 3; i++)
			assertEquals(byReads[i], ((Theme) item(mostRead, i)).myId);
		View row = themes.mAdapters[0].getView(0, null, mostRead);
		// The hot line is cate_hot formatted with the read count.
		assertEquals(String.format(themes.getString(R.string.cate_hot), 3200), text(row, R.id.item_hot));

		assertEquals("最新", tabs[1]);
		themes.mMenu.getChildAt(1).performClick();
		waitFor(() -> themes.mAdapters[1] != null);
		ListView newest = themes.mListViews[1].getRefreshableView();
		for (int i = 0; i < 3; i++)
			assertEquals(i + 1, ((Theme) item(newest, i)).myId); // themes 1, 2, 3 newest first
		assertEquals(2600, ((Theme) item(newest, 2)).myRead);

		// Reading theme 3 opens its list; waiting for that load lets the server count the read
		// before the refresh.
		click(newest, 2); // reading theme 3 counts on the server
		final SoftListAct list = open(SoftListAct.class, nextStarted());
		waitFor(() -> list.mAdapters[0] != null);
		themes.onMenuItemSelected(0, new RoboMenuItem(0)); // menu "refresh" reloads the tab shown
		// The refreshed tab shows theme 3's reads rising from 2600 to 2601.
		waitFor(() -> ((Theme) item(themes.mListViews[1].getRefreshableView(), 2)).myRead == 2601);
	}

	@Test
	public void prettifyGridsCategoriesAndTopic() throws Exception {
		final PrettifyAct pf = open(PrettifyAct.class, null);
		waitFor(() -> pf.mAdapters[0] != null);
		pf.myMenu.getChildAt(1).performClick();
		waitFor(() -> pf.mAdapters[1] != null);
		// The two tabs order the same four topics differently: by newest and by most downloaded.
		int[] newest = { 2, 1, 3, 4 }, mostDown = { 4, 2, 1, 3 };
		AdapterView<?> grid0 = pf.mGridLayouts[0].getRefreshableView(), grid1 = pf.mGridLayouts[1].getRefreshableView();
		for (int i = 0; i < 4; i++) {
			assertEquals(newest[i], ((Prettify) item(grid0, i)).myId);
			assertEquals(mostDown[i], ((Prettify) item(grid1, i)).myId);
		}
		assertEquals("水墨江南", text(pf.mAdapters[0].getView(0, null, grid0), R.id.item_text));
		click(grid1, 0);
		Intent topic = nextStarted();
		assertEquals(SoftDetailAct.class.getName(), topic.getComponent().getClassName());
		assertEquals(4, topic.getIntExtra(SoftDetailAct.EXTRA_SOFT_ID, 0));
		// EXTRA_TYPE_PF makes the detail screen show a prettify topic.
		assertTrue(topic.getBooleanExtra(SoftDetailAct.EXTRA_TYPE_PF, false));

		pf.myMenu.getChildAt(2).performClick();
		waitFor(() -> pf.mPFAdapter != null);
		ListView cates = pf.mListView.getRefreshableView();
		assertEquals(3, pf.mPFAdapter.getCount());
		assertEquals("动态壁纸", ((RPCate) item(cates, 1)).myName);
		click(cates, 0);
		final SoftListAct list = open(SoftListAct.class, nextStarted());
		// A prettify category's list uses entry 2 of app_list_title as its title and the category
		// name as its subtitle.
		assertEquals(list.getResources().getStringArray(R.array.app_list_title)[2], list.mTitleTv.getText().toString());
		assertEquals("桌面主题", list.mSubTv.getText().toString());
		waitFor(() -> list.mAdapters[0] != null);
		assertEquals(2, list.mAdapters[0].getCount()); // 简约桌面 and 水墨主题
	}

	/** Pulling up past the last topic asks for the next page and appends it, until the server has no more. */
	@Test
	public void prettifyGridPagesOnPullUp() throws Exception {
		final PrettifyAct pf = open(PrettifyAct.class, null);
		waitFor(() -> pf.mAdapters[0] != null);
		ViewGroup grid = pf.mGridLayouts[0];
		// The grid layout's last child is the "more" footer, hidden while everything fits one
		// page.
		View footer = grid.getChildAt(grid.getChildCount() - 1);
		assertEquals(View.GONE, footer.getVisibility()); // four topics fit one page of 20

		// Reloads the first tab with a page of 2, so two of the four topics arrive and the footer
		// shows; clicking it fetches the second page.
		pf.setAdapters(new BllPrettify().getList(pf, 0, new CPage(2)), 0, true); // the first page of two
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		waitFor(() -> pf.mAdapters[0].getCount() == 4);
		int[] newest = { 2, 1, 3, 4 };
		for (int i = 0; i < 4; i++)
			assertEquals(newest[i], ((Prettify) pf.mAdapters[0].getItem(i)).myId);
		// The footer hides again once the server has no further page.
		assertEquals(View.GONE, footer.getVisibility());
	}

	static void tapPreference(PreferenceActivity set, String key) {
		ListView lv = set.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (key.equals(((Preference) lv.getItemAtPosition(i)).getKey()))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		// Idling the main looper lets the preference change take effect before the caller checks
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsStopPicturesAndStartUpCheck() throws Exception {
		SettingAct set = open(SettingAct.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(BaseApplication.getContext().isAllowLoad());

		tapPreference(set, "keyicons");
		assertFalse(BaseApplication.getContext().isAllowLoad());
		AsyncImageView iv = new AsyncImageView(set);
		iv.setUrl("http://app.example/pic/48x48/app101.png");
		assertFalse(iv.isLoading());

		final AppInstallManager apps = AppInstallManager.getInstance();
		// Clearing mUpBll lets the test see whether init() started an update check.
		apps.mUpBll = null;
		tapPreference(set, "keyupdates");
		apps.init(); // the start-up work
		// About 200 ms of idling and sleeping gives any check started by init() time to set
		// mUpBll.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertNull(apps.mUpBll);

		// Tapping again turns the start-up check back on, so init() now fills mUpBll with the list
		// of software.
		tapPreference(set, "keyupdates");
		apps.init();
		waitFor(() -> apps.mUpBll != null);
		assertNotNull(apps.mUpBll.mySofts);
	}

	@Test
	public void helpListsEveryQuestionWithItsAnswer() {
		HelpAct help = open(HelpAct.class, null);
		String[] q = help.getResources().getStringArray(R.array.help_q), a = help.getResources().getStringArray(R.array.help_a);
		ListView lv = (ListView) help.findViewById(R.id.listview);
		assertEquals(q.length, lv.getAdapter().getCount());
		for (int i = 0; i < q.length; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(q[i], text(row, R.id.item_q));
			assertEquals(a[i], text(row, R.id.item_a));
		}
		// The help screen hides the title's search button.
		assertEquals(View.GONE, help.findViewById(R.id.title_search).getVisibility());
	}
}
