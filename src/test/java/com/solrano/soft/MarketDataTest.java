/*
 * Calls the app's bll classes directly, with no screen involved, against an HttpServer from
 * TestHarness.startMarket. A new server is started before each test and stopped after it. One test
 * pages a theme list by passing one call's CPage to the next call. The other test registers an
 * account, checks a wrong and a right login, adds two favourites and reads the software favourites
 * back.
 */
package com.solrano.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solrano.base.account.bll.BllData;
import com.solrano.base.account.bll.BllLogin;
import com.solrano.base.bll.CPage;
import com.solrano.base.utils.UConvert;
import com.solrano.soft.bll.BllShareFavAdd;
import com.solrano.soft.bll.BllSoftware;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's data layer (bll classes, UHttp) against the market stand-in, reached through the JVM proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class MarketDataTest {
	HttpServer mServer;
	Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		mServer = TestHarness.startMarket();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
		// The proxy properties are cleared once the server is stopped, so nothing later in this
		// JVM keeps sending requests to its port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void themeListPagesOneAndTwo() {
		// theme 1 holds apps 101, 102, 104, 106
		BllSoftware first = new BllSoftware().getThemeList(mContext, 1, new CPage(3));
		assertEquals(3, first.mySofts.size());
		assertEquals(101, first.mySofts.get(0).mId);
		assertTrue(first.mPage.hasNextPage());

		// Passing back the first result's CPage asks for the next page. Theme 1 has four apps and
		// the page size is 3, so page 2 holds only app 106 and has no page after it.
		BllSoftware second = new BllSoftware().getThemeList(mContext, 1, first.mPage);
		assertEquals(2, second.mPage.getP());
		assertEquals(1, second.mySofts.size());
		assertEquals(106, second.mySofts.get(0).mId);
		assertFalse(second.mPage.hasNextPage());
	}

	@Test
	public void loginThenFavourites() {
		assertTrue(BllLogin.regester(mContext, "ann", "secret").mResult.isSucceed());
		// Clears the login that registering left behind, so both logins below start from a
		// logged-out state.
		BllData.setUser(null, false);
		assertFalse(BllLogin.Login(mContext, "ann", "wrong", false).mResult.isSucceed());
		// Login gets the MD5 of the password rather than the plain text that regester took; the
		// plain "wrong" above is refused.
		assertTrue(BllLogin.Login(mContext, "ann", UConvert.getMD5("secret"), false).mResult.isSucceed());
		assertTrue(BllData.IsLogin());

		assertTrue(new BllShareFavAdd().addFav(mContext, 1, 111, 101, "文件大师").mResult.isSucceed());
		// This favourite is of type 4, so only the type 1 favourite, app 101, comes back in the
		// software favourite list below.
		assertTrue(new BllShareFavAdd().addFav(mContext, 4, 0, 2, "海边日落").mResult.isSucceed());

		BllSoftware favs = new FavAct().new BllSoft().getFavList(mContext, new CPage());
		assertEquals(1, favs.mySofts.size());
		assertEquals(101, favs.mySofts.get(0).mId);
		assertEquals("文件大师", favs.mySofts.get(0).mName);
		assertEquals("org.example.filemaster", favs.mySofts.get(0).mPackage);
	}
}
