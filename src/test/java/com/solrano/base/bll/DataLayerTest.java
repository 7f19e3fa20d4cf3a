/*
 * Robolectric tests that run the app with its manifest and resources against a local HTTP server
 * started by TestHarness. They check the start-up screens and how BllSoftware parses result, page
 * and app elements. They also cover the cache file and last-page rule of BllObject.Get, the login
 * and no-network request states, and the UConvert, URegex and UFile text rules.
 */
package com.solrano.base.bll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrano.base.account.LoginAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.utils.UConvert;
import com.solrano.base.utils.UFile;
import com.solrano.base.utils.URegex;
import com.solrano.soft.AboutAct;
import com.solrano.soft.SoftListAct;
import com.solrano.soft.app.SoftApp;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.config.UrlCfg;
import com.solrano.soft.TestHarness;
import com.sun.net.httpserver.HttpServer;
import com.talnotor.soft.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

/** Start-up with the real manifest and resources, and the rules of the data layer (bll, UHttp answers, utils). */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	/**
	 * One server serves every test in the class; it is started before the first test and stopped
	 * after the last.
	 */
	static HttpServer sServer;
	Context mContext = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startMarket() throws Exception {
		sServer = TestHarness.startMarket();
	}

	@AfterClass
	public static void stopMarket() {
		sServer.stop(0);
		// The proxy properties are cleared so they do not carry into other tests run in the same
		// JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void idle() {
		// Runs the work posted to the main looper, such as toasts, so the tests can read it right
		// away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void softAppStartsAndAboutInflatesItsLayout() {
		assertTrue(mContext instanceof SoftApp);
		ActivityController<AboutAct> c = Robolectric.buildActivity(AboutAct.class).setup();
		AboutAct about = c.get();
		// versionName of the manifest, about_info of the resources
		assertEquals("android version 1.0.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.text_info)).getText().toString().contains("已付费游戏"));
		c.destroy(); // BaseActivity counts open screens in a static
	}

	@Test
	public void resultinfoAndPageAreReadByPosition() throws Exception {
		// The attributes are read by position: a to d give code, message, login flag and
		// message-show code, and w to z give page number, page size, total and index.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><resultinfo a=\"1\" b=\"完成\" c=\"0\" d=\"1\"/>"
				+ "<page w=\"2\" x=\"3\" y=\"7\" z=\"1\"/><app><appid>105</appid><cname>相机</cname></app></root>";
		final boolean[] ended = { false };
		// endDocument is overridden only to record that parsing reaches it.
		BllSoftware bll = new BllSoftware() {
			@Override
			protected void endDocument() {
				ended[0] = true;
			}
		};
		// The stream is set directly, so read parses it with no request.
		bll.mInStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		bll.read();
		assertTrue(ended[0]); // the end-of-document hook runs
		CResult r = bll.mResult;
		assertEquals(1, r.mResultCode);
		assertEquals("完成", r.mResultmsg);
		assertEquals(0, r.mGotoLogin);
		assertEquals(1, r.mShowMsgCode);
		assertEquals(2, bll.mPage.getP());
		assertEquals(3, bll.mPage.getPagesize());
		assertEquals(7, bll.mPage.getTotal());
		// Page 2 of size 3 out of 7 items is expected to have a next page.
		assertTrue(bll.mPage.hasNextPage());
		assertEquals(1, bll.mPage.getIndex());
		assertEquals("相机", bll.mySofts.get(0).mName);
		assertEquals(105, bll.mySofts.get(0).mId);
	}

	/** The cache file is written from page 1 and read back without a request; a last page asks no more. */
	@Test
	public void cacheFileAndLastPage() {
		String path = new File(mContext.getCacheDir(), "theme1").getPath();
		BllSoftware first = (BllSoftware) BllObject.Get(new BllSoftware(), mContext, UrlCfg.URL_THEME_LIST, "ztid=1", null, path, false, true);
		// The first call is expected to read from the server, not the file.
		assertFalse(first.mReadFile);
		assertEquals(4, first.mySofts.size()); // apps 101, 102, 104, 106
		assertFalse(first.mPage.hasNextPage());

		// No bll is passed here; the call itself returns the BllSoftware read back from the file.
		BllSoftware cached = (BllSoftware) BllObject.Get(null, mContext, UrlCfg.URL_THEME_LIST, "ztid=1", null, path, true, false);
		assertTrue(cached.mReadFile);
		assertEquals(4, cached.mySofts.size());
		assertEquals(106, cached.mySofts.get(3).mId);
		assertEquals(1, cached.mPage.getP());

		// Asking past a last page returns null and only shows a toast; the page number stays 1.
		assertNull(BllObject.Get(new BllSoftware(), mContext, UrlCfg.URL_THEME_LIST, "ztid=1", first.mPage));
		assertEquals(1, first.mPage.getP());
		idle();
		assertEquals("当前已是最后一页", ShadowToast.getTextOfLatestToast());
	}

	/** A server failure asking for login: state 3, its message shown, and the login screen opened from any context. */
	@Test
	public void failureWithGotologinOpensLogin() {
		// With no stored user, the server answers the load request with a failure that asks for
		// login.
		BllData.DeleteUser();
		BllSoftware bll = new BllSoftware().getMyload(mContext, null);
		assertFalse(bll.mResult.isSucceed());
		assertEquals(3, bll.mResult.getRequestState());
		idle();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
		// NEW_TASK is needed because the login screen is started from the application context, not
		// from an activity.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// A normal list request afterwards reports state -1, unlike the 3 of the failure.
		assertEquals(-1, new BllSoftware().getThemeList(mContext, 1, null).mResult.getRequestState());
	}

	/** Without a network a list answers state 1, and its screen shows the retry button rather than the empty text. */
	@Test
	public void noNetworkShowsRetry() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(1, new BllSoftware().getThemeList(mContext, 1, null).mResult.getRequestState());

		// Big class 4 is a theme list, so the sort menu is hidden and only one list loads.
		Intent it = new Intent(mContext, SoftListAct.class).putExtra("bigclass", 4).putExtra("classid", 1);
		ActivityController<SoftListAct> c = Robolectric.buildActivity(SoftListAct.class, it).setup();
		SoftListAct list = c.get();
		ViewGroup root = (ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		View retry = null, empty = null;
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			// The retry and empty views are found by their text among the root's children.
			String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
			if (text.equals(list.getString(R.string.layout_load_empty)))
				retry = v;
			else if (text.equals(list.getString(R.string.layout_empty)))
				empty = v;
		}
		// Up to 200 rounds of 20 ms, about 4 s, are allowed for the retry view to appear.
		for (int i = 0; i < 200 && retry.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // exec is posted 1 ms after the first draw
			// The real sleep gives work off the main thread time to finish.
			Thread.sleep(20);
		}
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.GONE, empty.getVisibility());
		c.destroy();
	}

	@Test
	public void textRules() {
		// a soft's reference id is its package name; a ring's is a number
		assertEquals(0, UConvert.toInt("org.example.filemaster"));
		assertEquals(12, UConvert.toInt(" 12 "));
		// the cmwap download takes the host of the first "//"
		assertEquals("//dl.example", URegex.Match("http://dl.example/a//b", "//[^/]+"));
		// Quotes, the colon and the question mark are dropped, while the name and the extension
		// are kept.
		assertEquals("文件大师.apk", UFile.repalceIllegelChar("\"文件:大师?.apk\""));
		// Slashes are removed while dots stay, so no path separator survives.
		assertEquals("..etcx.apk", UFile.repalceIllegelChar("../etc/x.apk"));
	}
}
