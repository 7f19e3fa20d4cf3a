/*
 * Runs the search, app detail and topic detail screens through Robolectric against a market
 * HttpServer started for each test. The background halves of the app's AsyncTasks are held in
 * mTasks and run by pump(), so each test decides when loads complete; open() builds an activity
 * and pumps at once, so the screen starts with its first data. Before each test, static state left
 * by an earlier test's application is cleared: AppInstallManager's mPkgM and BaseTask's map of
 * task keys. After each test, leftover tasks are pumped, the server is stopped, the proxy
 * properties are cleared, the login and the soft downloads are dropped, and the AppInstallManager
 * instance is removed.
 */
package com.solrano.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrano.base.account.LoginAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.account.bll.BllLogin;
import com.solrano.base.bll.CPage;
import com.solrano.base.download.DownService;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.RecodeInfo;
import com.solrano.base.task.BaseTask;
import com.solrano.base.utils.UObjectIO;
import com.solrano.soft.bean.Reply;
import com.solrano.soft.bean.Software;
import com.solrano.soft.task.HotKeyTask;
import com.solrano.soft.utils.AppInstallManager;
import com.solrano.soft.view.FaceSelectView;
import com.solrano.soft.view.KeywordsFlow;
import com.solrano.soft.view.PullToRefreshGridView;
import com.solrano.soft.view.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;
import com.talnotor.soft.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/** J11 search, J12 app detail, J13 prettify topic detail, against the market stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSandboxAuthority.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class, ShadowTabHosting.Child.class, ShadowTabHosting.Group.class })
public class SearchDetailTest {
	HttpServer mServer;
	Context mContext = RuntimeEnvironment.getApplication();
	/** Background halves of the app's AsyncTasks, run by pump() in the order they were started. */
	final ConcurrentLinkedQueue<Runnable> mTasks = new ConcurrentLinkedQueue<Runnable>();

	@Before
	public void startServer() throws Exception {
		mServer = TestHarness.startMarket();
		// From here on the app's AsyncTasks queue their background work in mTasks instead of
		// running it.
		TestHarness.holdTasks(mTasks);
		TestHarness.renewImageExecutor();
		// Statics kept from the last test's application, which a device process never outlives.
		Field f = AppInstallManager.class.getDeclaredField("mPkgM");
		f.setAccessible(true);
		f.set(null, null);
		f = BaseTask.class.getDeclaredField("cacheTask"); // keys of tasks an earlier test left unfinished
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	@After
	public void stopServer() throws Exception {
		pump(); // a task left queued would keep its BaseTask key for the rest of the JVM
		mServer.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		BllData.DeleteUser();
		// Called once with the first flag true and once with it false, so soft downloads are
		// cleared in both of its cases.
		DownloadManager.getInstance().deleteAllFile(true, true, FileSeed.FileType.SOFT);
		DownloadManager.getInstance().deleteAllFile(false, true, FileSeed.FileType.SOFT);
		Field f = AppInstallManager.class.getDeclaredField("INSTANCE");
		f.setAccessible(true);
		// Setting INSTANCE to null makes the next test get a new AppInstallManager rather than one
		// built from this test's packages.
		f.set(null, null);
	}

	void pump() {
		TestHarness.pump(mTasks, 20);
	}

	<T extends Activity> T open(Class<T> cls, Intent it) {
		// setup() runs the activity through create, start and resume; pump() then completes the
		// loads the screen started during those steps.
		T act = Robolectric.buildActivity(cls, it).setup().get();
		pump();
		return act;
	}

	SoftDetailAct detail(int id) {
		return open(SoftDetailAct.class, new Intent(mContext, SoftDetailAct.class).putExtra(SoftDetailAct.EXTRA_SOFT_ID, id));
	}

	void search(SearchAct act, String key) {
		((TextView) act.findViewById(R.id.edit)).setText(key);
		act.findViewById(R.id.button1).performClick();
		pump();
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static void back(Activity act) {
		// Sends both a down and an up event, as a real key press does, so a screen that acts on
		// either one gets the press.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static int shown(Activity act, int id) {
		return act.findViewById(id).getVisibility();
	}

	/** Whether NetBaseActivity's overlay with this text (error button, empty text) shows. */
	static boolean overlay(NetBaseActivity act, int textRes) {
		// Looks only at the direct children of mRootView and returns the visibility of the first
		// TextView whose text equals the string. When no child matches, the result is false.
		for (int i = 0; i < act.mRootView.getChildCount(); i++) {
			View v = act.mRootView.getChildAt(i);
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(act.getString(textRes)))
				return v.getVisibility() == View.VISIBLE;
		}
		return false;
	}

	static ListView listIn(Dialog d) {
		ViewGroup main = (ViewGroup) d.findViewById(R.id.main);
		// The dialog's list is taken as the last child of its R.id.main layout.
		return (ListView) main.getChildAt(main.getChildCount() - 1);
	}

	void runService(Activity act) {
		// Robolectric does not run started services, so DownService is built from the intent the
		// screen started and given one start command.
		Robolectric.buildService(DownService.class, shadowOf(act).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void hotKeysFromStartSearchSoftware() {
		MainTabAct host = open(MainTabAct.class, null);
		// MainTabAct hosts its tabs as child activities; the current child is the home screen,
		// which has the search title button.
		Activity home = host.getLocalActivityManager().getCurrentActivity();
		home.findViewById(R.id.title_search).performClick();
		SearchAct search = open(SearchAct.class, shadowOf(home).getNextStartedActivity());

		KeywordsFlow keys = (KeywordsFlow) search.findViewById(R.id.keysview);
		// Eight hot keys come from the server, with the most searched first.
		assertEquals(8, keys.getChildCount());
		assertEquals("清理", ((TextView) keys.getChildAt(0)).getText().toString()); // most searched
		keys.getChildAt(1).performClick(); // 播放器
		pump();
		assertEquals(1, search.mAdapter.getCount());
		assertEquals(104, ((Software) search.mAdapter.getItem(0)).mId);
		// The result line formats the key together with the count, here 1 app.
		assertEquals(String.format(search.getString(R.string.search_result), "播放器", 1), text(search, R.id.text));
	}

	@Test
	public void searchKeyOpensSearchThatPagesOnFooterTap() {
		CateAct cate = open(CateAct.class, null);
		cate.onSearchRequested(); // what the window calls on the search key
		Intent it = shadowOf(cate).getNextStartedActivity();
		assertEquals(SearchAct.class.getName(), it.getComponent().getClassName());
		SearchAct search = open(SearchAct.class, it);
		search(search, "example"); // every app's package
		// The first page shows 20 results. The footer tap asks for page 2, which brings the total
		// to 40 and moves the list to row 20, the first new row.
		assertEquals(20, search.mAdapter.getCount());
		PullToRefreshListView plv = (PullToRefreshListView) search.findViewById(R.id.listview);
		// The footer is the last child of the pull-to-refresh list.
		View footer = plv.getChildAt(plv.getChildCount() - 1);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		pump();
		assertEquals(2, search.mAdapter.getPage().getP());
		assertEquals(40, search.mAdapter.getCount());
		assertEquals(20, plv.getRefreshableView().getSelectedItemPosition());
	}

	@Test
	public void searchWithoutResultShowsEmptyView() {
		SearchAct search = open(SearchAct.class, null);
		search(search, "没有这个");
		assertEquals(String.format(search.getString(R.string.search_result), "没有这个", 0), text(search, R.id.text));
		// A search with no results shows NetBaseActivity's empty overlay rather than an empty
		// list.
		assertTrue(overlay(search, R.string.layout_empty));
	}

	@Test
	public void backLeavesWallpaperResultsBeforeClosing() {
		// With EXTRAL_SEARCH_TYPE set to true the results go to layout_grid, the grid this test
		// checks.
		SearchAct search = open(SearchAct.class, new Intent(mContext, SearchAct.class).putExtra(SearchAct.EXTRAL_SEARCH_TYPE, true));
		search(search, "雪山");
		assertEquals(View.VISIBLE, shown(search, R.id.layout_grid));
		// The first back leaves the results, hiding the grid and the result text and showing the
		// hot keys again. Only the second back finishes the screen.
		back(search);
		assertFalse(search.isFinishing());
		assertFalse(shown(search, R.id.layout_grid) == View.VISIBLE);
		assertEquals(View.GONE, shown(search, R.id.text));
		assertEquals(View.VISIBLE, shown(search, R.id.keysview));
		back(search);
		assertTrue(search.isFinishing());
	}

	@Test
	public void historySuggestsEarlierSearchesByPrefix() throws Exception {
		// The first screen's search stores "Torch" in the history that the second screen's edit
		// suggests from.
		search(open(SearchAct.class, null), "Torch");
		AutoCompleteTextView edit = (AutoCompleteTextView) open(SearchAct.class, null).findViewById(R.id.edit);
		edit.requestFocus();
		edit.setText("To");
		// Polls up to 100 times, 20 ms apart, idling the main looper each time so the filter's
		// results get delivered.
		for (int i = 0; i < 100 && edit.getAdapter().getCount() != 1; i++) { // the filter runs on its own thread
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, edit.getAdapter().getCount());
		assertEquals("Torch", edit.getAdapter().getItem(0));
	}

	@Test
	public void voiceWithoutRecognizerOffersPlugin() {
		// The task stores the voice plugin's software in a cache file, which the test reads back
		// through getVoiceCachePath.
		new HotKeyTask(mContext).exec(); // the launcher's start-up work
		pump();
		SearchAct search = open(SearchAct.class, null);
		// With no recognizer installed, the voice button shows a dialog that offers the plugin
		// download and states its size.
		search.findViewById(R.id.button).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		HotKeyTask.BllVoice plugin = (HotKeyTask.BllVoice) UObjectIO.readObject(HotKeyTask.getVoiceCachePath());
		assertEquals(String.format(search.getString(R.string.down_hit), plugin.mySoftware.mSize),
				((TextView) offer.findViewById(R.id.dialog_content)).getText().toString());
		// Accepting starts DownService with the plugin's FileSeed, whose URL ends in the plugin's
		// file.
		offer.findViewById(R.id.dialog_ok).performClick();
		FileSeed fs = (FileSeed) shadowOf(search).getNextStartedService().getSerializableExtra(DownService.EXTRA_DATA_TASK);
		assertTrue(fs.getURL().endsWith("/down/soft_901"));
	}

	@Test
	public void voiceRecognizerResultIsAppended() {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "org.example.speech";
		ri.activityInfo.name = "org.example.speech.Listen";
		// Registers an activity for ACTION_RECOGNIZE_SPEECH, so the voice button finds a
		// recognizer and starts it instead of offering the plugin.
		shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
		SearchAct search = open(SearchAct.class, null);
		((TextView) search.findViewById(R.id.edit)).setText("中国");
		search.findViewById(R.id.button).performClick();
		Intent asked = shadowOf(search).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		ArrayList<String> heard = new ArrayList<String>(Arrays.asList("象棋", "香气"));
		// The first recognized phrase is appended to the text already typed.
		shadowOf(search).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		assertEquals("中国象棋", text(search, R.id.edit));
	}

	@Test
	public void searchResultOpensAppDetailWithScreenshots() {
		SearchAct search = open(SearchAct.class, null);
		search(search, "文件大师");
		ListView lv = ((PullToRefreshListView) search.findViewById(R.id.listview)).getRefreshableView();
		// Positions include the header rows, so the first result is at getHeaderViewsCount().
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		SoftDetailAct detail = open(SoftDetailAct.class, shadowOf(search).getNextStartedActivity());

		assertEquals("文件大师 V2.1.0", text(detail, R.id.soft_title));
		assertEquals("软件", text(detail, R.id.title_text));
		assertEquals(String.format(detail.getString(R.string.item_count), 5400), text(detail, R.id.soft_count));
		assertTrue(text(detail, R.id.soft_desc).contains("管理手机和存储卡上的文件"));
		// The history button lists the earlier versions in a dialog: two for this app, the first
		// being V1.0.0.
		detail.findViewById(R.id.soft_history).performClick();
		ListAdapter his = listIn(ShadowDialog.getLatestDialog()).getAdapter();
		assertEquals(2, his.getCount());
		assertEquals("文件大师 V1.0.0", his.getItem(0));

		assertEquals(3, detail.mGallery.getCount());
		// Tapping screenshot 1 opens the preview with all three screenshots and index 1 as the
		// current one.
		detail.mGallery.performItemClick(null, 1, 1);
		PreviewAct preview = open(PreviewAct.class, shadowOf(detail).getNextStartedActivity());
		assertEquals(3, preview.mList.size());
		assertEquals(1, preview.mCurIndex);
	}

	@Test
	public void missingAppShowsLoadError() {
		SoftDetailAct detail = detail(999);
		// For an unknown id the message is toasted and the load-empty overlay shows.
		assertEquals("软件不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(overlay(detail, R.string.layout_load_empty));
	}

	@Test
	public void commentNeedsLoginThenIsListedWithScoreAndFace() {
		SoftDetailAct detail = detail(102);
		// Menu child 1 is the comments tab; its list for app 102 starts empty.
		detail.mMenu.getChildAt(1).performClick();
		pump();
		assertEquals(0, detail.mReplyAdapter.getCount());
		((TextView) detail.findViewById(R.id.soft_edit)).setText("很好用");
		((RatingBar) detail.findViewById(R.id.btn_score)).setRating(4);
		// Sending while logged out starts LoginAct and toasts login_please, and the reply list
		// stays empty.
		detail.findViewById(R.id.btn_rcd).performClick();
		assertEquals(LoginAct.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(detail.getString(R.string.login_please), ShadowToast.getTextOfLatestToast());

		assertTrue(BllLogin.regester(mContext, "detail", "secret").mResult.isSucceed());
		detail.findViewById(R.id.btn_face).performClick();
		GridView faces = (GridView) ((ViewGroup) detail.mFaceSelectView.getChildAt(0)).getChildAt(0);
		// Picking face 0 puts its code in front of the typed text.
		faces.performItemClick(null, 0, 0);
		String face = FaceSelectView.getFacecodearray()[0];
		assertEquals(face + "很好用", text(detail, R.id.soft_edit));
		detail.findViewById(R.id.btn_rcd).performClick();
		pump();

		// After a send the edit is cleared, and the reply is listed with the user's nick, the
		// score and the content.
		assertEquals("", text(detail, R.id.soft_edit));
		assertEquals(1, detail.mReplyAdapter.getCount());
		Reply rly = (Reply) detail.mReplyAdapter.getItem(0);
		assertEquals(face + "很好用", rly.content);
		assertEquals("detail", rly.userNick);
		assertEquals(4, rly.score);
		// the list shows the face code as its picture
		View row = detail.mReplyAdapter.getView(0, null, detail.mListView);
		Spanned msg = (Spanned) ((TextView) row.findViewById(R.id.item_msg)).getText();
		// The face code at the start of the row text is drawn as exactly one ImageSpan.
		assertEquals(1, msg.getSpans(0, face.length(), ImageSpan.class).length);
	}

	@Test
	public void commentAsksForScoreThenText() {
		assertTrue(BllLogin.regester(mContext, "critic", "secret").mResult.isSucceed());
		SoftDetailAct detail = detail(102);
		detail.mMenu.getChildAt(1).performClick();
		((TextView) detail.findViewById(R.id.soft_edit)).setText("一般");
		// The score is checked first: text without a score toasts score_please. Next, a score
		// without text toasts command_not_empty.
		detail.findViewById(R.id.btn_rcd).performClick();
		assertEquals(detail.getString(R.string.score_please), ShadowToast.getTextOfLatestToast());
		((RatingBar) detail.findViewById(R.id.btn_score)).setRating(2);
		((TextView) detail.findViewById(R.id.soft_edit)).setText("");
		detail.findViewById(R.id.btn_rcd).performClick();
		assertEquals(detail.getString(R.string.command_not_empty), ShadowToast.getTextOfLatestToast());
		pump();
		// Neither refused send queued anything, so after pump() no reply is listed.
		assertEquals(0, detail.mReplyAdapter.getCount());
	}

	static ListAdapter shownList(SoftDetailAct detail) {
		ListAdapter a = detail.mListView.getAdapter();
		// Unwraps the header wrapper, so the list shown can be compared by identity with the
		// screen's own adapters.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Lists that arrive after their tab was left wait for it; a closed detail screen hears no more downloads. */
	@Test
	public void tabListsLoadedAfterLeavingWaitForTheirTab() throws Exception {
		// Built by hand to keep the controller, which destroy() needs at the end.
		ActivityController<SoftDetailAct> c = Robolectric.buildActivity(SoftDetailAct.class,
				new Intent(mContext, SoftDetailAct.class).putExtra(SoftDetailAct.EXTRA_SOFT_ID, 101)).setup();
		SoftDetailAct detail = c.get();
		pump();
		detail.mMenu.getChildAt(1).performClick(); // comments start loading
		detail.mMenu.getChildAt(2).performClick(); // related apps start loading
		detail.mMenu.getChildAt(0).performClick();
		// Both loads finish after their tabs were left, and tab 0 is still chosen. Tab 0 keeps the
		// empty adapter, and the related list appears only once tab 2 is chosen again.
		pump();
		assertSame(detail.mEmptyAdapter, shownList(detail));
		detail.mMenu.getChildAt(2).performClick();
		assertSame(detail.mSoftAdapter, shownList(detail));

		c.destroy();
		// After destroy the screen must no longer be among the task listeners, so the end of a
		// later download does not reach a closed activity.
		assertFalse(TestHarness.taskListeners().contains(detail));
	}

	@Test
	public void relatedAppsFavAndShare() {
		SoftDetailAct detail = detail(101);
		detail.mMenu.getChildAt(2).performClick();
		pump();
		// the other apps of its category (文件管理: 109, 116) come first
		int row = detail.mListView.getHeaderViewsCount();
		assertEquals(109, ((Software) detail.mListView.getItemAtPosition(row)).mId);
		assertEquals(116, ((Software) detail.mListView.getItemAtPosition(row + 1)).mId);
		// Tapping a related app starts another detail screen with that app's id.
		detail.mListView.performItemClick(null, row + 1, 0);
		assertEquals(116, shadowOf(detail).getNextStartedActivity().getIntExtra(SoftDetailAct.EXTRA_SOFT_ID, 0));

		assertTrue(BllLogin.regester(mContext, "fan", "secret").mResult.isSucceed());
		// On this screen title_search opens the menu dialog: entry 0 adds a favourite and entry 1
		// shares.
		detail.findViewById(R.id.title_search).performClick();
		listIn(ShadowDialog.getLatestDialog()).performItemClick(null, 0, 0); // favourite
		detail.findViewById(R.id.title_search).performClick();
		listIn(ShadowDialog.getLatestDialog()).performItemClick(null, 1, 1); // share
		// Runs the queued favourite and share work before both checks.
		pump();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("文件大师"));
		assertEquals(101, new FavAct().new BllSoft().getFavList(mContext, new CPage()).mySofts.get(0).mId);
	}

	/** Runs the download just queued on its own thread and taps pause while it is connecting. */
	void pauseWhileDownloading(SoftDetailAct detail) throws Exception {
		final CountDownLatch connecting = new CountDownLatch(1), go = new CountDownLatch(1);
		final ProxySelector old = ProxySelector.getDefault();
		// A ProxySelector whose select() blocks: the download thread stops there, already running
		// but not yet connected, until go is counted down.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				connecting.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				return old.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		// Only the next queued task, the download, is run. It runs on its own thread so that the
		// test thread can click in the meantime.
		Thread t = new Thread(mTasks.poll());
		t.start();
		connecting.await();
		// The old selector is restored at once so later connections are not held; the blocked call
		// then goes on through old itself.
		ProxySelector.setDefault(old);
		detail.findViewById(R.id.btn_downiv).performClick();
		// Pause is tapped while the download is held and then released; join makes sure the
		// download has ended before pump() runs the rest.
		go.countDown();
		t.join();
		pump();
	}

	@Test
	public void downloadPauseDeleteContinueAndInstall() throws Exception {
		SoftDetailAct detail = detail(102);
		// Records are keyed by the file type's name value followed by the package name.
		String key = FileSeed.FileType.SOFT.getNameValue() + "org.example.quickclean";
		detail.findViewById(R.id.btn_down).performClick();
		runService(detail);
		assertEquals(View.VISIBLE, shown(detail, R.id.btn_progress)); // progress row while it runs
		pauseWhileDownloading(detail);
		// Once paused, the record is in DOWNLOAD_STOP and the delete button shows. Confirming
		// removes the record, and the button goes back to download.
		assertTrue(RecodeInfo.myRecodeMap.get(key).isState(FileSeed.DOWNLOAD_STOP));
		assertEquals(View.VISIBLE, shown(detail, R.id.btn_down_del));
		detail.findViewById(R.id.btn_down_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		assertNull(RecodeInfo.myRecodeMap.get(key));
		assertEquals(detail.getString(R.string.download), text(detail, R.id.btn_down));

		detail.findViewById(R.id.btn_down).performClick();
		runService(detail);
		pauseWhileDownloading(detail);
		detail.findViewById(R.id.btn_downiv).performClick(); // continue
		// Continuing starts the service again, and this time the download runs to its end.
		runService(detail);
		pump();
		FileSeed fs = RecodeInfo.myRecodeMap.get(key);
		assertTrue(fs.isLoadFinish());
		assertEquals(detail.getString(R.string.item_install), text(detail, R.id.btn_down));
		assertNotNull(shadowOf(detail).getNextStartedActivity()); // the finished download opens itself once
		// The button now installs: it starts an intent for the APK's path with the package-archive
		// type.
		detail.findViewById(R.id.btn_down).performClick();
		Intent install = shadowOf(detail).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(fs.getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void installedAppIsLaunched() throws Exception {
		ShadowPackageManager pm = shadowOf(mContext.getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = "org.example.torch";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.sourceDir = "/data/app/org.example.torch.apk";
		pm.installPackage(pi);
		ComponentName main = new ComponentName(pi.packageName, "org.example.torch.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addActivityIfNotPresent(main);
		pm.addIntentFilterForActivity(main, launcher);
		// The package and its launcher activity are registered first and init() is called after,
		// so the detail screen for app 103 shows launch and starts that activity.
		AppInstallManager.getInstance().init();

		SoftDetailAct detail = detail(103);
		assertEquals(detail.getString(R.string.item_launch), text(detail, R.id.btn_down));
		detail.findViewById(R.id.btn_down).performClick();
		assertEquals(main, shadowOf(detail).getNextStartedActivity().getComponent());
	}

	@Test
	public void topicDetailContentAndAllResources() {
		PrettifyAct topics = open(PrettifyAct.class, null);
		GridView grid = ((PullToRefreshGridView) topics.findViewById(R.id.layout_grid)).getRefreshableView();
		grid.performItemClick(null, 0, 0); // newest topic: 水墨江南 (2), files 3 and 4
		SoftDetailAct detail = open(SoftDetailAct.class, shadowOf(topics).getNextStartedActivity());

		assertEquals("水墨江南", text(detail, R.id.pf_title));
		assertEquals(String.format(detail.getString(R.string.item_count), 3300), text(detail, R.id.pf_count));
		assertEquals("水墨风格的一整套美化。", text(detail, R.id.soft_desc));
		// The topic content is loaded with loadDataWithBaseURL, and the shadow records the base
		// URL and the HTML.
		ShadowWebView.LoadDataWithBaseURL html = shadowOf(detail.mWebView).getLastLoadDataWithBaseURL();
		assertEquals("http://down.appsite.example/", html.baseUrl);
		assertTrue(html.data.startsWith("<h3>水墨江南</h3>"));
		// Menu child 1 shows the web content.
		detail.mMenu.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, detail.mWebView.getVisibility());

		assertEquals(detail.getString(R.string.detail_pf_see), text(detail, R.id.btn_down));
		detail.findViewById(R.id.btn_down).performClick(); // the resource list
		// The button first lists the two resources and then offers to download them all.
		assertEquals(String.format(detail.getString(R.string.detail_pf_list), 2), text(detail, R.id.pf_text));
		assertEquals(2, detail.mListView.getAdapter().getCount() - detail.mListView.getHeaderViewsCount());
		assertEquals(detail.getString(R.string.item_pf_all), text(detail, R.id.btn_down));
		detail.findViewById(R.id.btn_down).performClick(); // download them all
		runService(detail);
		// Each resource starts its own service intent, so two are run.
		runService(detail);
		pump();
		assertTrue(RecodeInfo.myRecodeMap.get(FileSeed.FileType.SOFT.getNameValue() + "org.example.theme.ink").isLoadFinish());
		assertTrue(RecodeInfo.myRecodeMap.get(FileSeed.FileType.SOFT.getNameValue() + "org.example.lock.ink").isLoadFinish());

		// Back leaves the resource list first: the screen stays open, and the button shows the
		// loaded state with the "see" label.
		back(detail);
		assertFalse(detail.isFinishing());
		assertEquals(View.GONE, shown(detail, R.id.pf_text));
		assertEquals(detail.getString(R.string.item_loaded) + " " + detail.getString(R.string.item_pf_see), text(detail, R.id.btn_down));
	}
}
