/*
 * Exercises downloading, the download manager screen, the local-app tabs and update checks under
 * Robolectric, against an HTTP server that TestHarness starts before each test and stops after it.
 * The app's AsyncTask background halves collect in mTasks and run only when pump() is called. Each
 * test therefore orders its UI actions, runService() and pump() to reach a known state. Records go
 * straight into DownloadManager's per-type RecodeInfo lists through seed(), and packages into the
 * shadow package manager through install(). setUp resets the process-wide singletons and caches,
 * because they would otherwise carry one test's state into the next.
 */
package com.solrano.soft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.solrano.base.download.FileSeed.FileType.RING;
import static com.solrano.base.download.FileSeed.FileType.SOFT;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solrano.base.account.LoginAct;
import com.solrano.base.account.UserAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.config.BasePath;
import com.solrano.base.download.DownService;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.RecodeInfo;
import com.solrano.base.task.BaseTask;
import com.solrano.soft.bean.AppInfo;
import com.solrano.soft.bean.Software;
import com.solrano.soft.utils.AppInstallManager;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/** J14 downloads and their manager, J15 manager tab, J16 local apps, J17 updates, against the market stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadLocalTest {
	/**
	 * Base URL of the server's download endpoints, from which every FileSeed URL here is built.
	 * SOFT_101 is reused where the same app is downloaded and where it is offered as an update.
	 */
	static final String DOWN = "http://app.softmarket.example/down/", SOFT_101 = DOWN + "soft_101";
	HttpServer mServer;
	Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Process-wide singleton whose records and notification manager persist between tests in one
	 * JVM, which is why setUp resets them.
	 */
	DownloadManager mDm = DownloadManager.getInstance();
	/** Background halves of the app's AsyncTasks, run by pump() in the order they were started. */
	final ConcurrentLinkedQueue<Runnable> mTasks = new ConcurrentLinkedQueue<Runnable>();

	@Before
	public void setUp() throws Exception {
		mServer = TestHarness.startMarket();
		// Set before any activity is built, so every background task the app starts queues in
		// mTasks instead of running at once.
		TestHarness.holdTasks(mTasks);
		TestHarness.renewImageExecutor();
		// A device process never outlives its application; these statics still hold the last test's.
		field(DownloadManager.class, "manager").set(mDm, mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		// Nulling the instance and its cached package manager makes the next getInstance() rebuild
		// them for this test's application rather than reuse the previous test's.
		field(AppInstallManager.class, "INSTANCE").set(null, null);
		field(AppInstallManager.class, "mPkgM").set(null, null);
		((HashMap<?, ?>) field(BaseTask.class, "cacheTask").get(null)).clear();
		// Empties the unfinished and finished lists of every record type, so counts start at zero
		// and index 0 always refers to a record this test seeded.
		for (RecodeInfo ri : mDm.mRecodeInfo) {
			ri.removeAllNotFinish();
			ri.removeAllFinish();
		}
		// Starts logged out, which the manager-button test relies on when btn_user has to open
		// LoginAct.
		BllData.DeleteUser();
	}

	@After
	public void tearDown() {
		// A zero-second delay closes the server without waiting for open exchanges.
		mServer.stop(0);
		for (RecodeInfo ri : mDm.mRecodeInfo)
			for (int i = 0; i < ri.getDealingCount(); i++)
				ri.NotFinishGet(i).setState(FileSeed.DOWNLOAD_STOP); // ends notification polls
	}

	/**
	 * Finds a declared field, private ones included, on exactly class c and not its superclasses.
	 * A renamed field throws NoSuchFieldException, which fails setUp early.
	 */
	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Runs the held background tasks through TestHarness.pump. Nothing in mTasks runs otherwise,
	 * so every action that starts a load must be followed by a call here.
	 */
	void pump() {
		TestHarness.pump(mTasks, 10);
	}

	/** Robolectric records startService without running it; the service runs the recorded start here. */
	DownService runService() {
		// Pops the oldest recorded start, so each call consumes exactly one startService. If none
		// was recorded, Robolectric returns null and the next line throws.
		Intent it = shadowOf(mApp).getNextStartedService();
		assertEquals(DownService.class.getName(), it.getComponent().getClassName());
		// create() and then startCommand deliver the recorded intent with flags 0 and start id 1.
		// The service returned stays live, so tests can check stopSelf and call onDestroy
		// themselves.
		return Robolectric.buildService(DownService.class, it).create().startCommand(0, 1).get();
	}

	/** Continues the first unfinished app from the manager, and lets the download run. */
	void continueFirstUnfinished() {
		// Group 0 of the software tab holds the unfinished records. Once it is expanded, flat
		// position 1 is its first child just below the group header.
		DownloadManagerAct m = manager(0);
		m.mExpandView.expandGroup(0);
		m.mExpandView.performItemClick(null, 1, 0);
		pick(0); // continue
		runService();
		pump();
	}

	/**
	 * Compares against whatever the server actually sends for the URL rather than against fixed
	 * bytes, so the tests keep working if the served files change.
	 */
	static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	static Dialog dialog() {
		// pick() and ok() act on this latest dialog, so they must be called right after the action
		// that shows the dialog they mean.
		return ShadowDialog.getLatestDialog();
	}

	/** Picks a row of the latest SimpleDialog's item list. */
	static void pick(int pos) {
		// Takes the item list to be the last child of the dialog's main container, and passes pos
		// as both the position and the id.
		ViewGroup main = (ViewGroup) dialog().findViewById(R.id.main);
		((ListView) main.getChildAt(main.getChildCount() - 1)).performItemClick(null, pos, pos);
	}

	static void ok() {
		dialog().findViewById(R.id.dialog_ok).performClick();
	}

	/**
	 * Builds a fresh, fully set-up manager each time. extratype picks the tab, and the
	 * manager-button test shows that 0, 1 and 2 are what btn_local, btn_wallpaper and btn_ring
	 * send.
	 */
	DownloadManagerAct manager(int tab) {
		return Robolectric.buildActivity(DownloadManagerAct.class,
				new Intent(mApp, DownloadManagerAct.class).putExtra("extratype", tab)).setup().get();
	}

	/**
	 * Registers the record in the RecodeInfo its type's getTypeValue() indexes, with no network
	 * involved. The state is set last, so it is the state the record ends up with, DOWNLOADING or
	 * FINISH included.
	 */
	FileSeed seed(String url, String title, FileSeed.FileType type, String id, int state) {
		FileSeed fs = new FileSeed(url, title, type, id);
		mDm.mRecodeInfo[type.getTypeValue()].downloadFileSeed(fs);
		fs.setState(state);
		return fs;
	}

	/**
	 * Adds a package to Robolectric's package-manager shadow. location is the manifest install
	 * location and flags can carry FLAG_SYSTEM; the local-app tabs in these tests differ on both.
	 */
	void install(String name, String version, int location, int flags) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = name;
		pi.versionName = version;
		pi.installLocation = location;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = name;
		pi.applicationInfo.flags = flags;
		pi.applicationInfo.sourceDir = "/data/app/" + name + ".apk";
		shadowOf(mApp.getPackageManager()).installPackage(pi);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listButtonDownloadsThroughServiceAndManagerOpensIt() throws Exception {
		Intent it = new Intent(mApp, SoftListAct.class).putExtra("bigclass", 4).putExtra("classid", 1);
		SoftListAct list = Robolectric.buildActivity(SoftListAct.class, it).setup().get();
		pump();
		// Hands the row's button its adapter view and clicks it, which calls startService for the
		// download that runService then performs.
		Software sw = (Software) list.mAdapters[0].getItem(0); // theme 1 starts with app 101
		list.mAdapters[0].getView(0, null, list.mListViews[0].getRefreshableView()).findViewById(R.id.item_button).performClick();
		DownService service = runService();
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is keyed by the hash of the download URL. Finding it before pump shows
		// the service posted it on start, ahead of any transfer.
		assertTrue(shadowOf(nm).getNotification(sw.mLoadUrl.hashCode()) != null);
		// Lets the transfer finish, after which the service stops itself.
		pump();
		assertTrue(shadowOf(service).isStoppedBySelf());
		service.onDestroy(); // as the system does once it stopped
		// After onDestroy, the service must no longer be among TestHarness's task listeners.
		assertFalse(TestHarness.taskListeners().contains(service));

		// The completed record sits first in the finished list of type index 0. It carries the
		// package id as myReferenceId and the title plus .apk as its file name.
		FileSeed fs = mDm.mRecodeInfo[0].FinishGet(0);
		assertEquals("org.example.filemaster", fs.myReferenceId);
		assertEquals("文件大师.apk", fs.getFileName());
		// The saved file has to equal the server's bytes exactly, with nothing missing and nothing
		// appended.
		assertArrayEquals(served(sw.mLoadUrl), Files.readAllBytes(new File(fs.getAbsolutePath()).toPath()));
		Intent open = shadowOf(mApp).getNextStartedActivity(); // a finished app opens the installer
		assertEquals(Uri.parse("file://" + fs.getAbsolutePath()), open.getData());
		assertEquals("application/vnd.android.package-archive", open.getType());

		DownloadManagerAct m = manager(0);
		// With one finished record, group 1 is expanded. Flat row 2 is its first child, below the
		// headers of groups 0 and 1.
		assertTrue(m.mExpandView.isGroupExpanded(1));
		View row = m.mExpandView.getChildAt(2);
		assertEquals("文件大师", text(row, R.id.item_title));
		assertEquals(m.getString(R.string.item_install), text(row, R.id.item_down));
		m.mExpandView.performItemClick(row, 2, 0);
		pick(4); // file info
		// The file-info dialog shows the size as a plain decimal byte count.
		assertTrue(text(dialog().getWindow().getDecorView(), R.id.dialog_content).contains(String.valueOf(fs.getFileSize())));
	}

	@Test
	public void continueFromManagerResumesWithRange() throws Exception {
		// Not app 101: a finished download's notification poll cancels its URL's notification up to
		// 1.5 s later, which could be in the list test that downloads 101.
		String url = DOWN + "soft_102";
		// The record claims half of the body is on disk, so the resume has to fetch the remainder.
		byte[] full = served(url);
		int half = full.length / 2;
		FileSeed fs = seed(url, "一键清理", SOFT, "org.example.quickclean", FileSeed.DOWNLOAD_STOP);
		fs.setFileName("一键清理.apk");
		fs.setFileSize(full.length);
		fs.setLoadedSize(half);
		// Filler bytes stand in for the part already downloaded, so the checks below can tell kept
		// bytes from fetched ones.
		byte[] part = new byte[half];
		Arrays.fill(part, (byte) 0x55);
		Files.write(new File(fs.getAbsolutePath()).toPath(), part);

		continueFirstUnfinished();

		byte[] got = Files.readAllBytes(new File(fs.getAbsolutePath()).toPath());
		assertEquals(full.length, got.length);
		// The resumed range begins one byte before loadedSize: byte half-1 must match the server
		// while half-2 keeps the filler. For a 1000-byte body, half is 500, got[498] stays 0x55
		// and bytes 499 to 999 equal the server's.
		assertEquals(0x55, got[half - 2]); // kept: the request asked for the rest only
		assertArrayEquals(Arrays.copyOfRange(full, half - 1, full.length), Arrays.copyOfRange(got, half - 1, got.length));
		// The resume finishes and moves the same record into the finished list.
		assertEquals(fs, mDm.mRecodeInfo[0].FinishGet(0));
	}

	@Test
	public void pauseDeleteAllAndSwipeDelete() throws Exception {
		FileSeed running = seed(SOFT_101, "文件大师", SOFT, "org.example.filemaster", FileSeed.DOWNLOADING);
		seed(DOWN + "soft_102", "一键清理", SOFT, "org.example.quickclean", FileSeed.DOWNLOAD_WAITING);
		DownloadManagerAct m = manager(0);
		assertTrue(m.mExpandView.isGroupExpanded(0));
		// Flat row 1 is the first child, the DOWNLOADING record seeded first. Its menu's item 0
		// pauses it.
		m.mExpandView.performItemClick(null, 1, 0);
		pick(0); // pause
		assertTrue(running.isState(FileSeed.DOWNLOAD_STOP));
		// Once paused, the row's button offers to continue.
		assertEquals(m.getString(R.string.item_continue), text(m.mSoftAdapter.getChildView(0, 0, false, null, m.mExpandView), R.id.item_down));
		m.mExpandView.performItemClick(null, 1, 0);
		pick(2); // delete all unfinished
		ok();
		assertEquals(0, mDm.mRecodeInfo[0].getDealingCount());

		// seed leaves the ring in the unfinished list. removeToFinished then moves it to finished,
		// where the ring tab shows it under the second group.
		FileSeed ring = seed(DOWN + "ring_1", "夏日微风", RING, "1", FileSeed.DOWNLOAD_FINISH);
		mDm.mRecodeInfo[1].removeToFinished(ring);
		File f = new File(ring.getAbsolutePath());
		// A one-byte file, so that deleting the file along with the record can be observed.
		Files.write(f.toPath(), new byte[] { 1 });
		m = manager(2);
		View row = m.mExpandView.getChildAt(2); // the finished ring, below both group rows
		// A horizontal drag from x 300 to x 100 across the row's vertical centre, in window
		// coordinates, 50 ms long. It goes through the activity before item_down is clicked, and
		// that dialog's OK deletes the record and its file.
		int[] at = new int[2];
		row.getLocationInWindow(at);
		float y = at[1] + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		m.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
		row.findViewById(R.id.item_down).performClick();
		ok(); // delete, with the file
		assertEquals(0, mDm.mRecodeInfo[1].getFinishCount());
		assertFalse(f.exists());
	}

	@Test
	public void screenLoadsRunWhileADownloadWaitsOnTheNetwork() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(null); // the executors the app asks for
		// The handler parks its exchange on this latch, keeping the download's connection open.
		// Only after the latch opens does it answer 404.
		CountDownLatch slow = new CountDownLatch(1);
		mServer.createContext("/down/slow", ex -> {
			try {
				slow.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		try {
			mDm.downLoad(mApp, new FileSeed(DOWN + "slow", "慢", SOFT, "org.example.slow"), false);
			runService();
			Intent it = new Intent(mApp, SoftListAct.class).putExtra("bigclass", 4).putExtra("classid", 1);
			SoftListAct list = Robolectric.buildActivity(SoftListAct.class, it).setup().get();
			// Passing means the list screen's load finished while the download was still held on
			// the server. Because real executors run here, this waits with waitFor instead of
			// pump.
			TestHarness.waitFor(() -> list.mAdapters[0] != null && list.mAdapters[0].getCount() > 0);
		} finally {
			// Released in finally so the blocked server thread ends even if the wait fails.
			slow.countDown();
		}
	}

	@Test
	public void recordDeletedWithoutItsFileStaysDeletedAtNextStart() throws Exception {
		FileSeed ring = seed(DOWN + "ring_1", "夏日微风", RING, "1", FileSeed.DOWNLOAD_FINISH);
		mDm.mRecodeInfo[1].removeToFinished(ring);
		File f = new File(ring.getAbsolutePath());
		Files.write(f.toPath(), new byte[] { 1 });
		// Saved before the delete, so reading the file back shows whether the delete saved the
		// record list again.
		mDm.mRecodeInfo[1].saveToFile();
		DownloadManagerAct m = manager(2);
		// Flat row 2 is the finished ring, below both group headers. Menu item 1 deletes it, and
		// the checkbox cleared below keeps its file.
		m.mExpandView.performItemClick(null, 2, 0);
		pick(1); // delete
		ViewGroup main = (ViewGroup) dialog().findViewById(R.id.main);
		((CheckBox) main.getChildAt(main.getChildCount() - 1)).setChecked(false); // keep the file
		ok();
		assertTrue(f.exists());
		// readFromFile("ring") reloads the ring type's saved records, which must no longer include
		// the deleted one.
		assertEquals(0, RecodeInfo.readFromFile("ring").getFinishCount());
	}

	/** A server that ignores the range answers 200 with the whole file, which is then written from its start. */
	@Test
	public void resumeAnsweredInFullStartsTheFileOver() throws Exception {
		byte[] full = served(DOWN + "soft_103");
		// Unlike the regular download endpoints, this handler ignores any Range header and always
		// sends 200 with the whole body.
		mServer.createContext("/down/whole", ex -> {
			ex.sendResponseHeaders(200, full.length);
			ex.getResponseBody().write(full);
			ex.close();
		});
		FileSeed fs = seed(DOWN + "whole", "手电筒", SOFT, "org.example.torch", FileSeed.DOWNLOAD_STOP);
		fs.setFileName("手电筒.apk");
		fs.setFileSize(full.length);
		fs.setLoadedSize(full.length / 2);
		// The local half is zeros, so any surviving prefix would show up in the comparison below.
		Files.write(new File(fs.getAbsolutePath()).toPath(), new byte[full.length / 2]);
		assertSame(mDm.mRecodeInfo[0], RecodeInfo.getInstance(SOFT)); // the records the manager keeps

		continueFirstUnfinished();
		// The file must equal the body exactly. Appending the full answer after the kept half
		// would leave it one and a half times as long.
		assertArrayEquals(full, Files.readAllBytes(new File(fs.getAbsolutePath()).toPath()));
	}

	@Test
	public void failedDownloadOffersRetry() throws Exception {
		FileSeed fs = new FileSeed(DOWN + "soft_999", "无此软件", SOFT, "org.example.none");
		// The request for this URL ends with the record still unfinished, in DOWNLOAD_ERROR.
		mDm.downLoad(mApp, fs, true);
		runService();
		pump();
		FileSeed got = mDm.mRecodeInfo[0].NotFinishGet(0);
		assertTrue(got.isState(FileSeed.DOWNLOAD_ERROR));
		DownloadManagerAct m = manager(0);
		// An errored record's button offers a reload.
		assertEquals(m.getString(R.string.item_reload), text(m.mSoftAdapter.getChildView(0, 0, false, null, m.mExpandView), R.id.item_down));
	}

	@Test
	public void savedRecordsComeBackPausedOrDropped() throws Exception {
		FileSeed done = seed(SOFT_101, "文件大师", SOFT, "org.example.filemaster", FileSeed.DOWNLOAD_FINISH);
		FileSeed running = seed(DOWN + "soft_102", "一键清理", SOFT, "org.example.quickclean", FileSeed.DOWNLOADING);
		seed(DOWN + "soft_103", "手电筒", SOFT, "org.example.torch", FileSeed.DOWNLOAD_STOP);
		Files.write(new File(done.getAbsolutePath()).toPath(), new byte[] { 1 });
		Files.write(new File(running.getAbsolutePath()).toPath(), new byte[] { 1 }); // the torch has no file
		// readFromFile("app") below reloads what this saves for the software type.
		mDm.mRecodeInfo[0].saveToFile();

		// Only records whose file exists come back. The torch, with no file, is dropped, and the
		// DOWNLOADING record comes back as DOWNLOAD_STOP.
		RecodeInfo back = RecodeInfo.readFromFile("app");
		assertEquals(1, back.getFinishCount());
		assertEquals(done.getURL(), back.FinishGet(0).getURL());
		assertEquals(1, back.getDealingCount());
		assertEquals(running.getURL(), back.NotFinishGet(0).getURL());
		assertTrue(back.NotFinishGet(0).isState(FileSeed.DOWNLOAD_STOP));
	}

	@Test
	public void wallpaperTabListsFilesAndRingTabItsRecords() throws Exception {
		// Written straight into the wallpaper download folder with no record behind it. Tab 1
		// lists the folder's files in a grid.
		File paper = new File(BasePath.getDownloadPath("wallpaper"), "雪山.png");
		Files.write(paper.toPath(), served(DOWN + "paper_1"));
		DownloadManagerAct m = manager(1);
		pump();
		assertEquals(View.VISIBLE, m.mGridView.getVisibility());
		assertEquals(1, m.mGridView.getAdapter().getCount());
		m.mGridView.performItemClick(null, 0, 0);
		Intent it = shadowOf(m).getNextStartedActivity();
		assertEquals(PreviewAct.class.getName(), it.getComponent().getClassName());
		// The preview gets a list of absolute file paths under extraurl.
		assertEquals(Arrays.asList(paper.getAbsolutePath()), it.getSerializableExtra("extraurl"));

		// Seeded after the manager was built. The ring tab still lists it, so switching tabs reads
		// the records again.
		seed(DOWN + "ring_3", "小狗叫", RING, "3", FileSeed.DOWNLOAD_STOP);
		m.mMenu.getChildAt(2).performClick();
		assertEquals(View.VISIBLE, m.mExpandView.getVisibility());
		// The stopped ring counts as the one child of the unfinished group.
		assertEquals(1, m.mRingAdapter.getChildrenCount(0));
		assertEquals("小狗叫", text(m.mRingAdapter.getChildView(0, 0, false, null, m.mExpandView), R.id.item_title));
	}

	@Test
	public void managerButtonsOpenTheirScreensAndBadgesCountDownloads() {
		seed(SOFT_101, "文件大师", SOFT, "org.example.filemaster", FileSeed.DOWNLOADING);
		seed(DOWN + "soft_102", "一键清理", SOFT, "org.example.quickclean", FileSeed.DOWNLOAD_WAITING);
		seed(DOWN + "ring_1", "夏日微风", RING, "1", FileSeed.DOWNLOAD_STOP);
		ManagerAct m = Robolectric.buildActivity(ManagerAct.class).setup().get();
		// tip_all counts all three unfinished records across types, and tip_ring counts only the
		// ring. With no packages installed, the update badge stays hidden.
		assertEquals("3", text(m.getWindow().getDecorView(), R.id.tip_all));
		assertEquals("1", text(m.getWindow().getDecorView(), R.id.tip_ring));
		assertEquals(View.GONE, m.findViewById(R.id.tip_update).getVisibility());

		// Parallel arrays: each button is expected to start the screen at the same index.
		int[] ids = { R.id.btn_local, R.id.btn_wallpaper, R.id.btn_ring, R.id.btn_update, R.id.btn_favorite, R.id.btn_scan,
				R.id.btn_manager, R.id.btn_set, R.id.btn_feedback, R.id.btn_about, R.id.btn_user };
		Class<?>[] screens = { DownloadManagerAct.class, DownloadManagerAct.class, DownloadManagerAct.class, CheckAct.class,
				FavAct.class, CaptureActivity.class, LocalSoftAct.class, SettingAct.class, FeedbackAct.class, AboutAct.class, LoginAct.class };
		Intent it = null;
		for (int i = 0; i < ids.length; i++) {
			m.findViewById(ids[i]).performClick();
			// Each call pops one start, so every pass sees only the start its own click caused.
			it = shadowOf(m).getNextStartedActivity();
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
			if (i < 3)
				assertEquals(i, it.getIntExtra("extratype", -1));
		}
		// it is the LoginAct start from the last button. Answering it with RESULT_OK makes the
		// manager open UserAct.
		shadowOf(m).receiveResult(it, Activity.RESULT_OK, null); // logged in
		assertEquals(UserAct.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updatesAreListedWithBadgeNotificationAndUpdateButton() {
		install("org.example.filemaster", "1.0.0", 0, 0); // 2.1.0 offered
		install("org.example.player", "2.8.0", 0, 0); // 3.0.1 offered
		install("org.example.torch", "1.0.3", 0, 0); // current
		AppInstallManager.getInstance().init(); // as the app's start does
		pump();
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is keyed by the app_logo drawable id, and its ticker fills noti_title
		// with the count of outdated apps, 2 here.
		assertEquals(String.format(mApp.getString(R.string.noti_title), 2),
				shadowOf(nm).getNotification(R.drawable.app_logo).tickerText.toString());

		ManagerAct m = Robolectric.buildActivity(ManagerAct.class).setup().get();
		assertEquals("2", text(m.getWindow().getDecorView(), R.id.tip_update));
		m.findViewById(R.id.btn_update).performClick();
		CheckAct check = Robolectric.buildActivity(CheckAct.class, shadowOf(m).getNextStartedActivity()).setup().get();
		pump();
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < check.mAdapter.getCount(); i++)
			names.add(((Software) check.mAdapter.getItem(i)).mName);
		assertEquals(new HashSet<String>(Arrays.asList("文件大师", "影音播放器")), names);
		// The adapter's order is not fixed here, so the row is picked by package.
		int at = ((Software) check.mAdapter.getItem(0)).mPackage.equals("org.example.filemaster") ? 0 : 1;
		View row = check.mAdapter.getView(at, null, check.mListView);
		// The row shows the installed version 1.0.0, and its button offers an update.
		assertEquals(String.format(m.getString(R.string.check_cu), "1.0.0"), text(row, R.id.item_text));
		assertEquals(m.getString(R.string.item_update), text(row, R.id.item_button));
		row.findViewById(R.id.item_button).performClick();
		// The started service carries the FileSeed under datatask, pointing at the same download
		// the list test fetched.
		assertEquals(SOFT_101, ((FileSeed) shadowOf(mApp).getNextStartedService().getSerializableExtra("datatask")).getURL());

		// the update got installed: it leaves the list and the badge
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.example.filemaster")));
		pump();
		// One update is left, so the rebuilt manager's badge reads 1.
		assertEquals(1, AppInstallManager.getInstance().mUpBll.mySofts.size());
		m = Robolectric.buildActivity(ManagerAct.class).setup().get();
		assertEquals("1", text(m.getWindow().getDecorView(), R.id.tip_update));
	}

	@Test
	public void localAppsFollowInstallsAndOfferUninstallInstallAndMove() throws Exception {
		// External storage has to be mounted for the move tab and for the APK written under the
		// external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		install("org.example.filemaster", "1.0.0", PackageInfo.INSTALL_LOCATION_AUTO, 0);
		install("org.example.player", "2.8.0", PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 0);
		install("org.example.sysclock", "1.0", PackageInfo.INSTALL_LOCATION_AUTO, ApplicationInfo.FLAG_SYSTEM);
		AppInstallManager.getInstance().init();
		LocalSoftAct local = Robolectric.buildActivity(LocalSoftAct.class).setup().get();
		pump();
		// Tab 0 holds the app's own package and the two user apps. The FLAG_SYSTEM package is left
		// out.
		assertEquals(new HashSet<String>(Arrays.asList(mApp.getPackageName(), "org.example.filemaster", "org.example.player")), shown(local, 0));
		local.mAdapters[0].getView(0, null, null).findViewById(R.id.item_button).performClick();
		Intent it = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, it.getAction());
		// The first row's button asks the system to uninstall that row's package.
		assertEquals("package:" + ((AppInfo) local.mAdapters[0].getItem(0)).mPkgName, it.getDataString());

		install("org.example.torch", "1.0.3", PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL, 0);
		// The shadow's package list is changed first and then the broadcast is sent, so the app's
		// reload sees the new state.
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.torch")));
		shadowOf(mApp.getPackageManager()).deletePackage("org.example.player");
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.player")));
		pump();
		assertEquals(new HashSet<String>(Arrays.asList(mApp.getPackageName(), "org.example.filemaster", "org.example.torch")), shown(local, 0));

		// a pull-down refresh keeps the list on screen while it reloads
		local.onFresh();
		assertEquals(View.GONE, local.findViewById(R.id.layout_load).getVisibility());
		pump();

		local.mMenu.getChildAt(2).performClick();
		pump();
		// Tab 2 lists filemaster (auto) and torch (prefer external), but not the system package,
		// and its button opens the app-details settings.
		assertEquals(new HashSet<String>(Arrays.asList("org.example.filemaster", "org.example.torch")), shown(local, 2));
		local.mAdapters[2].getView(0, null, null).findViewById(R.id.item_button).performClick();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(local).getNextStartedActivity().getAction());

		File apk = new File(Environment.getExternalStorageDirectory(), "收音机.apk");
		// Tab 1 finds APK files in external storage and reads each one's label and version from
		// the file itself.
		makeApk(apk, "org.example.radio", "1.1.0", "收音机");
		local.mMenu.getChildAt(1).performClick();
		pump();
		View row = local.mAdapters[1].getView(0, null, null);
		assertEquals("收音机", text(row, R.id.item_title));
		assertEquals(String.format(mApp.getString(R.string.item_version), "1.1.0"), text(row, R.id.item_summary));
		assertEquals(mApp.getString(R.string.item_install), text(row, R.id.item_button));
		row.findViewById(R.id.item_button).performClick();
		it = shadowOf(local).getNextStartedActivity();
		// The install button opens the file as a package archive.
		assertEquals(apk.getAbsolutePath(), it.getData().getPath());
		assertEquals("application/vnd.android.package-archive", it.getType());
	}

	/**
	 * Collects the package names of a tab's rows into a set, so the checks ignore row order.
	 */
	static HashSet<String> shown(LocalSoftAct local, int tab) {
		HashSet<String> pkgs = new HashSet<String>();
		for (int i = 0; i < local.mAdapters[tab].getCount(); i++)
			pkgs.add(((AppInfo) local.mAdapters[tab].getItem(i)).mPkgName);
		return pkgs;
	}

	/** A real APK (binary manifest, label resource) made with the build's aapt. */
	static void makeApk(File apk, String pkg, String version, String label) throws Exception {
		// Builds the minimal aapt input layout: a manifest with package and version, and a strings
		// resource holding the label.
		File dir = Files.createTempDirectory("apk").toFile();
		new File(dir, "res/values").mkdirs();
		Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ pkg + "\" android:versionName=\"" + version + "\"><application android:label=\"@string/app_name\"/></manifest>").getBytes("UTF-8"));
		Files.write(new File(dir, "res/values/strings.xml").toPath(), ("<resources><string name=\"app_name\">" + label + "</string></resources>").getBytes("UTF-8"));
		// Needs aapt on the PATH and framework-res.apk at that fixed path. A nonzero exit code
		// fails the calling test.
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getAbsolutePath()).directory(dir).inheritIO().start();
		assertEquals(0, p.waitFor());
	}
}
