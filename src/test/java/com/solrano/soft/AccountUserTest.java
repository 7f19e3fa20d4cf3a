/*
 * Drives the account, favourites, downloads, feedback, about/update and options-menu screens under
 * Robolectric against a local market HTTP server started for each test. Screens are opened through
 * open(), which records each controller in mOpened and then calls pump() so the screen's queued
 * background work has run before any assertion; every later action that starts more work is
 * followed by another pump(). setUp must run before any screen opens: it starts the server, routes
 * the app's AsyncTask background halves into mTasks, renews the image executor and clears
 * BaseActivity's exit flag. tearDown closes the screens, stops the server, drops proxy properties
 * and deletes the saved user, so no login carries from one test to the next.
 */
package com.solrano.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrano.base.account.LoginAct;
import com.solrano.base.account.ShareAccountAct;
import com.solrano.base.account.UserAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.account.bll.BllLogin;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.DownService;
import com.solrano.base.download.FileSeed;
import com.solrano.base.ui.BaseActivity;
import com.solrano.base.utils.UConvert;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bean.WallPaper;
import com.solrano.soft.bll.BllShareFavAdd;
import com.sun.net.httpserver.HttpServer;
import com.talnotor.soft.R;

import market.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/** J18 favourites and shares, J19 my downloads, J20 account, J21 feedback, J24 about and update, J25 options menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountUserTest {
	/**
	 * Local market server; some tests stop it to make requests fail, or replace it with a server
	 * carrying a different update record.
	 */
	HttpServer mServer;
	/**
	 * Application context for the direct BllLogin and BllShareFavAdd calls that seed or check
	 * server state outside any screen.
	 */
	final Context mContext = RuntimeEnvironment.getApplication();
	/** Background halves of the app's AsyncTasks, run by pump() in the order they were started. */
	final ConcurrentLinkedQueue<Runnable> mTasks = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * Every controller opened through open(), kept so tearDown can close the screens in one place.
	 */
	final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// Started before any screen, so the requests those screens queue have a server to reach
		// when pump() runs them.
		mServer = TestHarness.startMarket();
		// From here on, background work waits in mTasks instead of running, so each test decides
		// when it happens by calling pump().
		TestHarness.holdTasks(mTasks);
		TestHarness.renewImageExecutor();
		// a process starts with no exit pending; Robolectric keeps BaseActivity's flag from earlier test classes
		Field stop = BaseActivity.class.getDeclaredField("mIsStopProsses");
		stop.setAccessible(true);
		stop.set(null, false);
	}

	@After
	public void tearDown() {
		// closes every screen, so BaseActivity's count and exit flag start clean for the next test
		TestHarness.close(mOpened);
		// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
		mServer.stop(0);
		// forcedUpdatePutOffEndsApp routes HTTP through TestHarness.proxyTo; clearing both
		// properties lets the next test connect directly again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Removes the stored login, so every test starts logged out and must call register() when
		// it needs a user.
		BllData.DeleteUser();
	}

	void pump() {
		// Hands the queue to TestHarness.pump with a bound of 10, so work queued by other queued
		// work also runs before the test continues.
		TestHarness.pump(mTasks, 10);
	}

	<T extends Activity> T open(Class<T> cls, Intent it) {
		T act = TestHarness.open(mOpened, cls, it);
		// Pumping here means a screen's first load has already finished when the caller gets the
		// activity back.
		pump();
		return act;
	}

	Intent started(Activity from) {
		// The shadow removes the intent it returns, so each call consumes exactly one start, and
		// calls must follow the order in which screens were started.
		return shadowOf(from).getNextStartedActivity();
	}

	static String toast() {
		// Only the most recent toast is returned, so a toast shown earlier in the same test no
		// longer counts once a newer one appears.
		return ShadowToast.getTextOfLatestToast();
	}

	static void type(Activity act, int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	/** Presses OK (or Cancel) on the latest dialog. */
	static void answer(boolean ok) {
		// Depends on the dialog layouts using dialog_ok and dialog_cancel, and acts only on the
		// dialog shown most recently.
		ShadowDialog.getLatestDialog().findViewById(ok ? R.id.dialog_ok : R.id.dialog_cancel).performClick();
	}

	static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
	}

	void register(String account) {
		// Registers with the fixed password "pw", which later tests hash with UConvert.getMD5 when
		// they log in again; the account is logged in afterwards, because screens opened after
		// register() show the user instead of asking for a login.
		assertTrue(BllLogin.regester(mContext, account, "pw").mResult.isSucceed());
	}

	@Test
	public void registerShowsCredentialsThenLogsInRemembered() {
		LoginAct login = open(LoginAct.class, null);
		type(login, R.id.text_user, "amy");
		type(login, R.id.text_psw, "secret");
		login.findViewById(R.id.btn_register).performClick();
		pump();
		// Registration shows a dialog whose text is login_reg_msg filled in with the typed account
		// and password.
		assertEquals(login.getString(R.string.login_reg_msg, "amy", "secret"), dialogText());

		login.findViewById(R.id.check).performClick(); // remember
		ViewGroup main = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.main);
		// The dialog's last child in its main layout is the "log in now" action; clicking it after
		// ticking "remember" finishes the login screen with RESULT_OK.
		main.getChildAt(main.getChildCount() - 1).performClick(); // "log in now"
		pump();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// Clearing the in-memory user forces IsLogin to read the saved copy, which shows that
		// "remember" persisted it.
		BllData.User = null; // the next start reads the saved user
		assertTrue(BllData.IsLogin());
		assertEquals("amy", BllData.GetUser().getEmail());
		assertEquals("amy", ((TextView) open(LoginAct.class, null).findViewById(R.id.text_user)).getText().toString());
	}

	@Test
	public void loginRejectsEmptyAndWrongInput() {
		register("bob");
		BllData.DeleteUser();
		LoginAct login = open(LoginAct.class, null);
		type(login, R.id.text_user, "bob");
		login.findViewById(R.id.btn_login).performClick();
		// An empty password is caught on the screen as an error on the password field, before any
		// request, so no pump is needed.
		assertEquals(login.getString(R.string.login_error_empty), ((TextView) login.findViewById(R.id.text_psw)).getError().toString());

		type(login, R.id.text_psw, "wrong");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password does reach the server; pump runs that request, and the screen stays
		// open with the user still logged out.
		pump();
		assertFalse(login.isFinishing());
		assertFalse(BllData.IsLogin());
		assertEquals("账号或密码错误", toast());
	}

	@Test
	public void webLoginThroughWapPagesLogsIn() throws Exception {
		LoginAct login = open(LoginAct.class, null);
		login.findViewById(R.id.login_qq).performClick();
		Intent it = started(login);
		ShareAccountAct web = open(ShareAccountAct.class, it);
		WebView view = (WebView) web.findViewById(R.id.webview);
		String page = shadowOf(view).getLastLoadedUrl();
		// The web screen loads the site's QQ authorize page, with its query string still open for
		// the form's fields.
		assertTrue(page.startsWith("https://www.app.example/waplogin/qq/authorize.aspx?"));

		// the page's form sends name and password to the site, which redirects to client.aspx
		HttpURLConnection c = (HttpURLConnection) new URL(page + "&name=qqcat&pass=meow").openConnection();
		// Without this, HttpURLConnection would follow the redirect itself and the Location header
		// would no longer be readable.
		c.setInstanceFollowRedirects(false);
		String next = c.getHeaderField("Location");
		c.disconnect();
		// Tells the web view client that the redirect target began loading, but with the pwd value
		// replaced by the regex up to the next '&'; for example "…&pwd=abc&x=1" becomes
		// "…&pwd=wrong&x=1".
		shadowOf(view).getWebViewClient().onPageStarted(view, next.replaceAll("pwd=[^&]*", "pwd=wrong"), null);
		pump();
		assertFalse(web.isFinishing()); // a failed login leaves the page for another try
		// The unchanged redirect target logs in, so the web screen finishes with RESULT_OK.
		shadowOf(view).getWebViewClient().onPageStarted(view, next, null);
		pump();
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		// Hands the web screen's result to the login screen as the framework would; the login
		// screen then finishes and the QQ user is stored.
		shadowOf(login).receiveResult(it, Activity.RESULT_OK, shadowOf(web).getResultIntent());
		assertTrue(login.isFinishing());
		assertTrue(BllData.IsLogin());
		assertEquals("qqcat", BllData.GetUser().getNick());
		assertEquals("qq", BllData.GetUser().getRegType());
	}

	@Test
	public void profileShowsUserAndSignatureIsSaved() {
		register("cat");
		UserAct user = open(UserAct.class, null);
		assertEquals("cat", ((TextView) user.findViewById(R.id.text_name)).getText().toString());
		assertEquals("cat", ((TextView) user.findViewById(R.id.text_email)).getText().toString());

		// The signature dialog's editable field is the last child of its main layout; OK sends it,
		// and pump runs the request.
		user.findViewById(R.id.layout_sign).performClick();
		ViewGroup main = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.main);
		((TextView) main.getChildAt(main.getChildCount() - 1)).setText("你好");
		answer(true);
		pump();
		assertEquals("你好", ((TextView) user.findViewById(R.id.text_sign)).getText().toString());
		// the server keeps it: the next login answers it
		assertEquals("你好", BllLogin.Login(mContext, "cat", UConvert.getMD5("pw"), false).user.getSign());
	}

	@Test
	public void passwordChangeThenLogOut() {
		register("dan");
		UserAct user = open(UserAct.class, null);
		user.findViewById(R.id.mn_modify).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// With both fields empty, OK leaves the dialog showing and sends nothing.
		answer(true); // both empty: stays open
		assertTrue(d.isShowing());
		ViewGroup main = (ViewGroup) d.findViewById(R.id.main);
		// Children 1 and 3 of the dialog's main layout are the old and new password fields; both
		// hide what is typed.
		assertTrue(((TextView) main.getChildAt(1)).getTransformationMethod() instanceof PasswordTransformationMethod);
		assertTrue(((TextView) main.getChildAt(3)).getTransformationMethod() instanceof PasswordTransformationMethod);
		((TextView) main.getChildAt(1)).setText("pw");
		((TextView) main.getChildAt(3)).setText("p&w=2+%");
		answer(true);
		pump();
		assertFalse(d.isShowing());
		// After the change the old password is refused and the new one is accepted.
		assertFalse(BllLogin.Login(mContext, "dan", UConvert.getMD5("pw"), false).mResult.isSucceed());
		assertTrue(BllLogin.Login(mContext, "dan", UConvert.getMD5("p&w=2+%"), false).mResult.isSucceed());

		// Exit asks for confirmation first; OK finishes the user centre and clears the login.
		user.findViewById(R.id.btn_exit).performClick();
		answer(true);
		assertTrue(user.isFinishing());
		assertFalse(BllData.IsLogin());
	}

	@Test
	public void sharesFromUserCentreInTabs() {
		register("eve");
		// Seeds the server directly: the first argument selects the tab (1 software, 4 wallpaper,
		// 5 ring, as the adapters checked below show) and the third is the item id handed to the
		// detail screen.
		BllShareFavAdd add = new BllShareFavAdd();
		add.addShare(mContext, 1, 112, 102, "一键清理");
		add.addShare(mContext, 4, 0, 3, "森林小路");
		add.addShare(mContext, 5, 0, 5, "叮咚");
		// A favourite of the same type, which must not appear in the share list.
		add.addFav(mContext, 1, 111, 101, "文件大师");
		UserAct user = open(UserAct.class, null);
		user.findViewById(R.id.mn_share).performClick();
		FavAct fav = open(FavAct.class, started(user));
		assertEquals(fav.getString(R.string.user_share), ((TextView) fav.findViewById(R.id.title_text)).getText().toString());
		// Only the one software share, not the favourite, appears in the share tab.
		assertEquals(1, fav.mSoftAdapter.getCount());
		ListView lv = fav.mListViews[0].getRefreshableView();
		// Positions are offset by the header count, so this clicks the first data row.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		assertEquals(102, started(fav).getIntExtra(SoftDetailAct.EXTRA_SOFT_ID, 0));

		// Menu child 1 switches to the wallpaper tab, child 2 to the ring tab; each switch loads
		// its list.
		fav.mMenu.getChildAt(1).performClick();
		pump();
		assertEquals("森林小路", ((WallPaper) fav.mPaperAdapter.getItem(0)).myName);
		fav.mGridLayout.getRefreshableView().performItemClick(null, 0, 0);
		Intent preview = started(fav);
		assertEquals(PreviewAct.class.getName(), preview.getComponent().getClassName());
		// The preview screen receives the wallpapers as a serialized list extra.
		List<?> papers = (List<?>) preview.getSerializableExtra(PreviewAct.EXTRA_PAPER);
		assertEquals(1, papers.size());
		// the preview downloads the shared wallpaper from its file address
		assertTrue(((WallPaper) papers.get(0)).myLoadUrl.startsWith("http://"));

		fav.mMenu.getChildAt(2).performClick();
		pump();
		assertEquals(1, fav.mRingAdapter.getCount());
	}

	@Test
	public void favouritesFromManagerAskLoginFirst() {
		// No user is stored, so the favourites screen asks for a login as soon as it opens.
		ManagerAct manager = open(ManagerAct.class, null);
		manager.findViewById(R.id.btn_favorite).performClick();
		Intent it = started(manager);
		FavAct fav = open(FavAct.class, it);
		Intent login = started(fav);
		assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());

		register("fay");
		// 21 favourites, one more than the 20 shown on the first page.
		for (int id = 101; id <= 121; id++) // one more than a page
			new BllShareFavAdd().addFav(mContext, 1, 0, id, "app" + id);
		new BllShareFavAdd().addFav(mContext, 4, 0, 6, "纯色蓝");
		// Returning RESULT_OK from the login lets the favourites screen load its first page.
		shadowOf(fav).receiveResult(login, Activity.RESULT_OK, new Intent());
		pump();
		assertEquals(20, fav.mSoftAdapter.getCount());
		// Child 2 of the list layout is the "more" footer, which appends the next page.
		fav.mListViews[0].getChildAt(2).performClick(); // the "more" footer
		pump();
		assertEquals(21, fav.mSoftAdapter.getCount());
		// The 21st row is the first favourite added, so the list runs newest first, from app121 at
		// index 0 to app101 at index 20.
		assertEquals("app101", ((Software) fav.mSoftAdapter.getItem(20)).mName);
		fav.mMenu.getChildAt(1).performClick();
		pump();
		assertEquals(1, fav.mPaperAdapter.getCount());
		GridView grid = fav.mGridLayout.getRefreshableView();
		grid.performItemClick(null, 0, 0);
		assertEquals(PreviewAct.class.getName(), started(fav).getComponent().getClassName());
	}

	@Test
	public void cancelledLoginClosesListScreens() {
		FavAct fav = open(FavAct.class, null);
		// Cancelling the login that a list screen asked for finishes that screen too.
		shadowOf(fav).receiveResult(started(fav), Activity.RESULT_CANCELED, null);
		assertTrue(fav.isFinishing());
		MyDownAct down = open(MyDownAct.class, null);
		shadowOf(down).receiveResult(started(down), Activity.RESULT_CANCELED, null);
		assertTrue(down.isFinishing());
	}

	@Test
	public void myDownloadsListsDownloadedAppsAndOpensManager() throws Exception {
		register("gus");
		// Fetching the download address with the user id appended records a download for that user
		// on the server, 104 first and then 201.
		for (int id : new int[] { 104, 201 }) // as DownloadTask asks: url + "_" + user id
			new URL("http://app.softmarket.example/down/soft_" + id + "_" + BllData.GetUserId()).openStream().close();
		UserAct user = open(UserAct.class, null);
		user.findViewById(R.id.mn_down).performClick();
		MyDownAct down = open(MyDownAct.class, started(user));
		assertEquals(2, down.mAdapter.getCount());
		ListView lv = down.mListView.getRefreshableView();
		// The most recent download, 201, is listed first.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0); // the latest download first
		assertEquals(201, started(down).getIntExtra(SoftDetailAct.EXTRA_SOFT_ID, 0));
		// On this screen the title's search button opens the download manager.
		down.findViewById(R.id.title_search).performClick();
		assertEquals(DownloadManagerAct.class.getName(), started(down).getComponent().getClassName());
	}

	@Test
	public void feedbackRejectsEmptyAndLongTextThenSends() {
		FeedbackAct feed = open(FeedbackAct.class, null);
		feed.findViewById(R.id.feed_btn).performClick();
		assertEquals(feed.getString(R.string.feed_error_empty), toast());
		// 256 copies of one character (new String(new char[256]) gives 256 NUL characters, which
		// replace swaps); this is rejected as too long and the screen stays open.
		type(feed, R.id.feed_edit, new String(new char[256]).replace('\0', '字'));
		feed.findViewById(R.id.feed_btn).performClick();
		assertEquals(feed.getString(R.string.feed_error_full), toast());
		assertFalse(feed.isFinishing());

		type(feed, R.id.feed_edit, "希望多些游戏 & 壁纸");
		// The thanks toast shows and the screen finishes before the request runs; pump then sends
		// it and shows the result toast.
		feed.findViewById(R.id.feed_btn).performClick();
		assertEquals(feed.getString(R.string.feed_thx_support), toast());
		assertTrue(feed.isFinishing());
		pump();
		assertEquals(feed.getString(R.string.feed_suc_send), toast());
	}

	@Test
	public void feedbackSaysWhenNotSent() {
		FeedbackAct feed = open(FeedbackAct.class, null);
		// The server is stopped after the screen opens, so only the feedback request fails.
		mServer.stop(0);
		type(feed, R.id.feed_edit, "好用");
		feed.findViewById(R.id.feed_btn).performClick();
		pump();
		assertEquals(feed.getString(R.string.feed_error_send), toast());
	}

	@Test
	public void aboutShowsVersionAndSiteAndDownloadsUpdate() {
		AboutAct about = open(AboutAct.class, null);
		// The version line is built from the installed package's version name.
		assertEquals("android version 1.0.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
		assertEquals(about.getString(R.string.about_info), ((TextView) about.findViewById(R.id.text_info)).getText().toString());
		about.findViewById(R.id.btn_site).performClick();
		assertEquals(Intent.ACTION_VIEW, started(about).getAction());

		// Checking for updates queries the server; the dialog shows the new version's release
		// notes.
		about.findViewById(R.id.btn_check).performClick();
		pump();
		assertTrue(dialogText().contains("新增语音搜索；下载更稳定。"));
		answer(true);
		// OK starts DownService with a FileSeed naming the update package's address.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		FileSeed seed = (FileSeed) service.getSerializableExtra(DownService.EXTRA_DATA_TASK);
		assertEquals("https://update-host.example/down/update_2.0", seed.getURL());
		try {
			// The service is built and started by hand, with flags 0 and start id 1; pump then
			// runs its download.
			Robolectric.buildService(DownService.class, service).create().startCommand(0, 1);
			pump();
			// A downloaded file larger than 200 KiB, that is 204800 bytes, counts as complete.
			assertTrue(new File(seed.getAbsolutePath()).length() > 200 * 1024);
			Intent install = started(about);
			// Once downloaded, the about screen starts an install with the APK MIME type.
			assertEquals("application/vnd.android.package-archive", install.getType());
		} finally {
			// Deletes the file and removes its entry from the software slot of mRecodeInfo, so
			// later tests find no finished download.
			DownloadManager.getInstance().deleteFile(seed, true);
			DownloadManager.getInstance().mRecodeInfo[FileSeed.FileType.SOFT.getTypeValue()].remove(seed);
		}
	}

	@Test
	public void currentVersionIsToldItIsCurrent() {
		// With the installed version name equal to the one the server offers, the check finds
		// nothing newer.
		shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName()).versionName = "2.0";
		AboutAct about = open(AboutAct.class, null);
		about.findViewById(R.id.btn_check).performClick();
		pump();
		assertEquals("己是最新版本", toast());
	}

	/** A stand-in whose update record (data.txt) carries the given updatetype. */
	@SuppressWarnings("unchecked")
	static HttpServer marketWithUpdateType(String type) throws Exception {
		// A fresh MarketServer built through its private constructor, with its own copy of the
		// data to edit.
		Constructor<MarketServer> c = MarketServer.class.getDeclaredConstructor();
		c.setAccessible(true);
		MarketServer market = c.newInstance();
		Field data = MarketServer.class.getDeclaredField("data");
		data.setAccessible(true);
		// The first record in the server's "update" list.
		Object update = ((Map<String, List<?>>) data.get(market)).get("update").get(0);
		Field f = update.getClass().getDeclaredField("f");
		f.setAccessible(true);
		((String[]) f.get(update))[1] = type;
		return MarketServer.start(0, market);
	}

	@Test
	@Config(shadows = { ShadowSandboxAuthority.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class, ShadowTabHosting.Child.class, ShadowTabHosting.Group.class })
	public void updateCheckAtStartHonoursDontRemind() {
		// Counting first makes the assertion independent of dialogs left in the shadow's list by
		// earlier tests.
		int shown = ShadowDialog.getShownDialogs().size();
		// Opening the main tabs runs a silent update check that shows exactly one dialog.
		open(MainTabAct.class, null);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(dialogText().contains("新增语音搜索；下载更稳定。"));
		// the silent check's dialog offers "don't remind" for this version
		CheckBox dontRemind = (CheckBox) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.main)).getChildAt(0);
		dontRemind.setChecked(true);
		// Cancel with the box ticked stores the choice, so the second start shows no new dialog.
		answer(false);
		open(MainTabAct.class, null);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void optionsMenuOpensScreensAndSearchKeyOpensSearch() {
		ThemeAct themes = open(ThemeAct.class, null);
		RoboMenu menu = new RoboMenu(themes);
		// Builds the options menu into a RoboMenu; each item's id is its index in app_menu.
		themes.onCreateOptionsMenu(menu);
		String[] titles = themes.getResources().getStringArray(R.array.app_menu);
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], menu.findItem(i).getTitle().toString());

		Object before = themes.mAdapters[0];
		// Item 0 reloads the list, replacing the adapter with a new one that holds rows.
		shadowOf(themes).clickMenuItem(0); // refresh
		pump();
		assertTrue(themes.mAdapters[0] != before && themes.mAdapters[0].getCount() > 0);
		// Index 0 is null because item 0 opens no screen.
		Class<?>[] opened = { null, SettingAct.class, HelpAct.class };
		for (int i = 1; i <= 2; i++) {
			shadowOf(themes).clickMenuItem(i);
			assertEquals(opened[i].getName(), started(themes).getComponent().getClassName());
		}
		// The default update record can be put off, so Cancel leaves the screen open.
		shadowOf(themes).clickMenuItem(3); // check update: a plain update can be put off
		pump();
		answer(false);
		assertFalse(themes.isFinishing());
		// Item 4 opens the login screen while logged out and the user centre once register() has
		// run.
		shadowOf(themes).clickMenuItem(4);
		assertEquals(LoginAct.class.getName(), started(themes).getComponent().getClassName());
		register("hal");
		shadowOf(themes).clickMenuItem(4);
		assertEquals(UserAct.class.getName(), started(themes).getComponent().getClassName());

		View decor = themes.getWindow().getDecorView();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH);
		decor.dispatchKeyEvent(down);
		// the window tracked a search-key press on the app's platforms; API 35's window no longer does
		decor.getKeyDispatcherState().startTracking(down, decor);
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		assertEquals(SearchAct.class.getName(), started(themes).getComponent().getClassName());
	}

	@Test
	public void forcedUpdatePutOffEndsApp() throws Exception {
		mServer.stop(0);
		// Serves an update record of type "3" through the proxy; Cancel on that update finishes
		// the screen instead of leaving it open.
		mServer = TestHarness.proxyTo(marketWithUpdateType("3"));
		ThemeAct themes = open(ThemeAct.class, null);
		shadowOf(themes).clickMenuItem(3);
		pump();
		answer(false);
		assertTrue(themes.isFinishing());
	}
}
