/*
 * Robolectric tests that drive the app's activities and business classes against the local market
 * server from TestHarness.startMarket. They check that every request reaches one host and that
 * ids, extras, tab numbers and parsed detail fields pass correctly from one screen or class to the
 * next. Before each test the server starts and mTasks is handed to TestHarness, so background work
 * the app starts waits there until pump() runs it; a test therefore acts, pumps, then asserts.
 * After each test the server stops and the proxy properties and stored user are cleared.
 */
package com.solrano.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.solrano.base.account.bll.BllData;
import com.solrano.base.account.bll.BllLogin;
import com.solrano.base.bll.CPage;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.soft.bll.BllDetail;
import com.solrano.soft.bll.BllShareFavAdd;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.config.UrlCfg;
import com.solrano.soft.db.Historyword;
import com.solrano.soft.task.HotKeyTask;
import com.solrano.soft.view.PullToRefreshGridView;
import com.sun.net.httpserver.HttpServer;
import com.talnotor.soft.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Jobs freed by the wiring mends (URLs, extras, tags, tab numbers, detail parsing), run against the market stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WiringTest {
	HttpServer mServer;
	Context mContext = RuntimeEnvironment.getApplication();
	/** Background halves of the app's AsyncTasks, run by pump() in the order they were started. */
	final ConcurrentLinkedQueue<Runnable> mTasks = new ConcurrentLinkedQueue<Runnable>();

	/**
	 * Runs before every test body, so tasks started while a test builds an activity already land
	 * in mTasks.
	 */
	@Before
	public void startServer() throws Exception {
		mServer = TestHarness.startMarket();
		TestHarness.holdTasks(mTasks);
		TestHarness.renewImageExecutor();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
		// System properties and BllData's user outlive a single test, so both are reset here;
		// favTabsSwitchedDuringLoadGetTheirOwnLists registers a user.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		BllData.DeleteUser();
	}

	/**
	 * Nothing the app asked of the server has happened until this runs, so every test calls it
	 * after an action that starts requests.
	 */
	void pump() {
		TestHarness.pump(mTasks, 20);
	}

	@Test
	public void everyEndpointIsOnUrlCfgHost() throws Exception {
		final List<String> hosts = Collections.synchronizedList(new ArrayList<String>());
		final ProxySelector old = ProxySelector.getDefault();
		// Connections that consult the default ProxySelector, as HttpURLConnection does, report
		// each target URI here; the host is recorded and the choice is left to the old selector,
		// so routing is unchanged.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				hosts.add(uri.getHost());
				return old.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				old.connectFailed(uri, sa, e);
			}
		});
		try {
			// HotKeyTask's two requests wait in mTasks until the pump below.
			new HotKeyTask(mContext).exec(); // searchkey + plug
			pump();
			new BllDetail().getDetailFromId(mContext, 101);
			// BllSoft is an inner class of FavAct, so a FavAct object is made only to construct
			// it; the activity is never built.
			new FavAct().new BllSoft().getFavList(mContext, new CPage());
			new BllSoftware().getHomePic(mContext, 1, true);
		} finally {
			// Restored in finally so a failing call cannot leave the recording selector in place
			// for later tests.
			ProxySelector.setDefault(old);
		}
		// Two requests from HotKeyTask plus one each from the detail, favourites and home-picture
		// calls make the five expected at least.
		assertTrue(hosts.size() >= 5);
		// Duplicates collapse in the set, so this holds only when every recorded host equals the
		// host of UrlCfg.URL_HOME.
		assertEquals(Collections.singleton(URI.create(UrlCfg.URL_HOME).getHost()), new HashSet<String>(hosts));
	}

	@Test
	public void wallpaperSearchFromWallpaperScreenOpensPreview() {
		WallPaperAct papers = Robolectric.buildActivity(WallPaperAct.class).setup().get();
		papers.findViewById(R.id.title_search).performClick();
		Intent it = shadowOf(papers).getNextStartedActivity();
		// SearchAct below is built from this very intent, so the flag it carries is what decides
		// the kind of search.
		assertTrue(it.getBooleanExtra(SearchAct.EXTRAL_SEARCH_TYPE, false));

		SearchAct search = Robolectric.buildActivity(SearchAct.class, it).setup().get();
		pump();
		((TextView) search.findViewById(R.id.edit)).setText("风景"); // the class of papers 1, 2, 3
		search.findViewById(R.id.button1).performClick();
		// The search request itself waits in mTasks, so the grid stays empty until this pump.
		pump();
		GridView grid = ((PullToRefreshGridView) search.findViewById(R.id.layout_grid)).getRefreshableView();
		// Position and id 1 pick the second of the three papers the key matches.
		grid.performItemClick(null, 1, 1);

		PreviewAct preview = Robolectric.buildActivity(PreviewAct.class,
				shadowOf(search).getNextStartedActivity()).setup().get();
		assertFalse(preview.isFinishing());
		// The preview must get the whole result list of three papers, not only the clicked one.
		assertEquals(3, preview.mList.size());
	}

	@Test
	public void searchedKeyIsOfferedAgain() {
		SearchAct search = Robolectric.buildActivity(SearchAct.class).setup().get();
		pump();
		((TextView) search.findViewById(R.id.edit)).setText("清理");
		search.findViewById(R.id.button1).performClick();
		// There is no pump between the click and this check, so the key must be written to the
		// history on the click itself.
		assertTrue(new Historyword().getRecord().contains("清理"));
	}

	/**
	 * EXTRA_TYPE_PF true opens SoftDetailAct as a topic, and the id is then a topic id.
	 */
	Intent topic(int id) {
		return new Intent(mContext, SoftDetailAct.class).putExtra(SoftDetailAct.EXTRA_SOFT_ID, id)
				.putExtra(SoftDetailAct.EXTRA_TYPE_PF, true);
	}

	@Test
	public void relatedTopicOpensItsDetail() {
		SoftDetailAct detail = Robolectric.buildActivity(SoftDetailAct.class, topic(1)).setup().get();
		pump();
		detail.mMenu.getChildAt(2).performClick(); // related topics: topic 2 shares topic 1's class
		// The related list is loaded by background work, so the adapter has no rows until this
		// pump.
		pump();
		// The row is made straight from the adapter, so its item_layout click listener is reached
		// without the list being laid out.
		View row = detail.mPreAdapter.getView(0, null, detail.mListView);
		row.findViewById(R.id.item_layout).performClick();

		Intent next = shadowOf(detail).getNextStartedActivity();
		// The next detail must be topic 2 and still in topic mode; an app-mode intent with id 2
		// would open a different record.
		assertEquals(2, next.getIntExtra(SoftDetailAct.EXTRA_SOFT_ID, 0));
		assertTrue(next.getBooleanExtra(SoftDetailAct.EXTRA_TYPE_PF, false));
	}

	@Test
	public void topicDetailEndingBeforeFirstLayoutShows() {
		// Only create() runs, with no start, resume or layout, so the header has never been
		// measured when the task's result arrives.
		SoftDetailAct detail = Robolectric.buildActivity(SoftDetailAct.class, topic(2)).create().get();
		pump(); // the detail task ends while the header has never been laid out
		assertEquals("水墨江南", ((TextView) detail.findViewById(R.id.pf_title)).getText().toString());
	}

	@Test
	public void topicHistoryLinkShowsNoHistory() {
		SoftDetailAct detail = Robolectric.buildActivity(SoftDetailAct.class, topic(1)).setup().get();
		pump();
		detail.findViewById(R.id.soft_history).performClick(); // a topic has no app detail
		// Null means no dialog was shown during this test.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void favTabsSwitchedDuringLoadGetTheirOwnLists() {
		// Registration must succeed so the favourites below are added for a known user.
		assertTrue(BllLogin.regester(mContext, "wiring", "secret").mResult.isSucceed());
		// One software favourite (type 1, content 101) and one wallpaper favourite (type 4,
		// content 2), so each tab should list exactly one item.
		new BllShareFavAdd().addFav(mContext, 1, 111, 101, "文件大师");
		new BllShareFavAdd().addFav(mContext, 4, 0, 2, "海边日落");

		FavAct fav = Robolectric.buildActivity(FavAct.class).setup().get(); // loads tab 0
		// Switching before pump leaves tab 0's request still queued when tab 1's starts, so both
		// answers arrive after the switch.
		fav.mMenu.getChildAt(1).performClick(); // wallpapers, before tab 0's list arrives
		pump();
		// Counts of 1 and 1 show each answer went to the tab that asked for it; the wrong tab
		// would give 0 and 2.
		assertEquals(1, fav.mSoftAdapter.getCount());
		assertEquals(1, fav.mPaperAdapter.getCount());
	}

	@Test
	public void eachNotificationOpensItsOwnTab() {
		FileSeed app = new FileSeed("http://app.softmarket.example/down/soft_101", "文件大师.apk",
				FileSeed.FileType.SOFT, "org.example.filemaster");
		FileSeed ring = new FileSeed("http://app.softmarket.example/down/ring_1", "夏日微风.mid",
				FileSeed.FileType.RING, "1");
		DownloadManager dm = DownloadManager.getInstance();
		// mRecodeInfo is indexed by each type's getTypeValue().
		dm.mRecodeInfo[FileSeed.FileType.SOFT.getTypeValue()].downloadFileSeed(app); // now downloading
		dm.mRecodeInfo[FileSeed.FileType.RING.getTypeValue()].downloadFileSeed(ring);
		try {
			dm.showNotification(mContext, app);
			dm.showNotification(mContext, ring);
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notifications are looked up by the hash of the seed's URL, so two seeds with
			// different URLs get separate entries.
			Notification n = shadowOf(nm).getNotification(app.getURL().hashCode());
			assertEquals(0, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("extratype", -1));
			n = shadowOf(nm).getNotification(ring.getURL().hashCode());
			Intent it = shadowOf(n.contentIntent).getSavedIntent();

			// The ring notification's own saved intent starts the manager, which must open on tab
			// 2 with group 0 expanded.
			DownloadManagerAct manager = Robolectric.buildActivity(DownloadManagerAct.class, it).setup().get();
			assertEquals(2, manager.mMenu.getCurrentPos());
			assertTrue(manager.mExpandView.isGroupExpanded(0)); // the unfinished rings
		} finally {
			// DownloadManager is one instance for the whole run, so both seeds are stopped and
			// removed even when an assertion fails.
			app.setState(FileSeed.DOWNLOAD_STOP);
			ring.setState(FileSeed.DOWNLOAD_STOP);
			dm.mRecodeInfo[FileSeed.FileType.SOFT.getTypeValue()].remove(app);
			dm.mRecodeInfo[FileSeed.FileType.RING.getTypeValue()].remove(ring);
		}
	}

	@Test
	public void detailKeepsItsOwnIdBesideHistory() throws Exception {
		String xml = "<root><resultinfo code=\"1\" message=\"\" gotologin=\"0\" showmsg=\"0\"/>"
				+ "<appid>101</appid><cname>文件大师</cname><vsname>2.1.0</vsname><package>org.example.filemaster</package>"
				+ "<downurl>http://app.softmarket.example/down/soft_101</downurl>"
				+ "<his><appid>7</appid><cname>文件大师旧版</cname><vsname>1.0.0</vsname></his></root>";
		BllDetail bll = new BllDetail();
		// The XML reaches the parser through mInStream and read(), with no request to the server.
		bll.mInStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		bll.read();
		// Here <his> comes after the top-level fields, so these checks fail if the history entry's
		// appid 7, name or version 1.0.0 overwrite the detail's own.
		assertEquals(101, bll.softDetail.mId);
		assertEquals("文件大师", bll.softDetail.mName);
		assertEquals("2.1.0", bll.softDetail.mVersion);
		// The history version goes to the first entry of mSofts instead.
		assertEquals("1.0.0", bll.softDetail.mSofts.get(0).mVersion);
	}
}
