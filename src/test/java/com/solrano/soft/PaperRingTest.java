/*
 * Runs the wallpaper list, wallpaper preview and ring screens through Robolectric against one
 * market HttpServer that the whole class shares. Screens are reached the way a user reaches them:
 * CateAct's buttons start an intent, nextStarted() takes that intent, and open() builds the
 * activity from it and records its controller so close() can tear it down. Helpers read the ids a
 * list shows straight from its adapter's bll, pick entries in the latest list dialog and search
 * view trees. MediaStoreProvider keeps audio rows in memory and ShadowWallpapers captures what
 * WallpaperManager.setStream receives. After each test the static download records and the login
 * are dropped so they do not carry over.
 */
package com.solrano.soft;

import static com.solrano.soft.TestHarness.nextStarted;
import static com.solrano.soft.TestHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrano.base.account.LoginAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.account.bll.BllLogin;
import com.solrano.base.bll.CPage;
import com.solrano.base.config.BasePath;
import com.solrano.base.download.DownService;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.RecodeInfo;
import com.solrano.soft.adapter.BaseBllAdapter;
import com.solrano.soft.bean.PicDownItem;
import com.solrano.soft.bean.Ring;
import com.solrano.soft.bean.WallPaper;
import com.solrano.soft.bll.BllDetail;
import com.solrano.soft.bll.BllPaper;
import com.solrano.soft.bll.BllRing;
import com.solrano.soft.control.Player;
import com.solrano.soft.view.FooterLayout;
import com.sun.net.httpserver.HttpServer;
import com.talnotor.soft.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** J8 wallpapers, J9 preview, J10 rings, from CateAct's buttons against the market stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaperRingTest.ShadowWallpapers.class)
public class PaperRingTest {
	/**
	 * Static because one server serves every test in the class; startMarket starts it and
	 * stopMarket stops it.
	 */
	static HttpServer sServer;
	/**
	 * Holds the controller of every activity that open() built, so close() can finish all of them
	 * after each test.
	 */
	final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();
	final Context mContext = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startMarket() throws Exception {
		sServer = TestHarness.startMarket();
	}

	@AfterClass
	public static void stopMarket() {
		sServer.stop(0);
	}

	/** Closes the screens and drops the static download records and the login a test left. */
	@After
	public void close() {
		TestHarness.close(mOpened);
		// The values are copied before the loop because deleting a file can remove its record from
		// the map being walked.
		for (FileSeed fs : new ArrayList<FileSeed>(RecodeInfo.myRecodeMap.values()))
			DownloadManager.getInstance().deleteFile(fs, true);
		// BllData keeps the login in static state, so an account registered by one test would
		// otherwise still be logged in for the next.
		BllData.DeleteUser();
	}

	<T extends Activity> T open(Class<T> cls, Intent it) {
		return TestHarness.open(mOpened, cls, it);
	}

	/** The ids a list or grid shows, read from its adapter's bll. */
	static List<Integer> ids(AbsListView v) {
		ListAdapter a = v.getAdapter();
		// A ListView with headers or footers wraps its adapter in a HeaderViewListAdapter, so that
		// wrapper is unwrapped to reach the BaseBllAdapter. Any other adapter is cast as it is.
		Object bll = ((BaseBllAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a)).getBll();
		List<Integer> ids = new ArrayList<Integer>();
		// Only two kinds of bll are handled: a BllPaper is read through myPapers, and any other
		// bll is cast to BllRing and read through myRings.
		for (Object o : bll instanceof BllPaper ? ((BllPaper) bll).myPapers : ((BllRing) bll).myRings)
			ids.add(o instanceof WallPaper ? ((WallPaper) o).myId : ((Ring) o).myId);
		return ids;
	}

	static View row(ListView lv, int pos) {
		// Turns an adapter position into a child index. Header views count as children, and child
		// 0 is the first visible row. With one header, the first visible position at 0 and pos 0,
		// the result is child 1.
		return lv.getChildAt(lv.getHeaderViewsCount() + pos - lv.getFirstVisiblePosition());
	}

	/** Picks an item of the list dialog shown last. */
	static void pick(int pos) {
		// Searches the whole window of the latest dialog, depth first, and takes the first
		// ListView it finds.
		ListView lv = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// No row view is passed; the listener gets only the position and the id, and both are set
		// to pos.
		lv.performItemClick(null, pos, pos);
		// Runs whatever the click posted to the main looper before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <V extends View> V find(View v, Class<V> cls) {
		// A view that already has the requested class is returned as it is. Otherwise its children
		// are searched in order, and null comes back when nothing in the tree matches.
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	static String sharedText() {
		// Shares arrive as a chooser intent. Its EXTRA_INTENT holds the send intent, and that
		// intent's EXTRA_TEXT is the shared text.
		return ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	static byte[] fetch(String url) throws Exception {
		// Reads a market file directly, giving the exact number of bytes a finished download must
		// have.
		return new URL(url).openStream().readAllBytes();
	}

	<T extends BaseCateListAct> T fromCateButton(Class<T> cls, int button) throws Exception {
		// The category screen is opened and one of its buttons clicked. The activity that button
		// started is then built, and the method waits until its category list has an adapter,
		// which means the categories have loaded.
		CateAct cate = open(CateAct.class, null);
		cate.findViewById(button).performClick();
		final T act = open(cls, nextStarted());
		waitFor(() -> act.mCatesView.getAdapter() != null);
		return act;
	}

	@Test
	public void wallpapersByCategoryAndSortOpenPreview() throws Exception {
		final WallPaperAct papers = fromCateButton(WallPaperAct.class, R.id.cate_paper);
		final GridView[] grids = { papers.mGridViews[0].getRefreshableView(), papers.mGridViews[1].getRefreshableView() };
		waitFor(() -> grids[0].getAdapter() != null);
		assertEquals(5, papers.mCatesView.getAdapter().getCount()); // all, 风景, 动漫, 简约, 纹理
		assertEquals(Arrays.asList(2, 4, 1, 7, 3), ids(grids[0]).subList(0, 5)); // most downloaded first

		papers.mCatesView.performItemClick(null, 3, 0); // 简约: paper 6 is newer, 7 more downloaded
		waitFor(() -> grids[0].getAdapter() != null);
		assertEquals("简约", papers.mSubTv.getText().toString());
		assertEquals(Arrays.asList(7, 6), ids(grids[0]));
		// Menu child 1 is the newest sort. Its results go to the second grid, mGridViews[1], while
		// the first grid keeps the default sort.
		Button newest = (Button) papers.mMenuView.getChildAt(1);
		assertEquals("最新", newest.getText().toString());
		newest.performClick();
		waitFor(() -> grids[1].getAdapter() != null);
		assertEquals(Arrays.asList(6, 7), ids(grids[1]));

		// Position 1 of the newest list [6, 7] is paper 7. The preview gets the whole list of two,
		// with paper 7 as the current paper.
		grids[1].performItemClick(null, 1, 1);
		PreviewAct preview = open(PreviewAct.class, nextStarted());
		assertEquals(2, preview.mList.size());
		assertEquals(7, preview.getCurPaper().myId);
	}

	@Test
	public void wallpaperAndRingListsPageOnFromTheFooter() throws Exception {
		final WallPaperAct papers = fromCateButton(WallPaperAct.class, R.id.cate_paper);
		final GridView grid = papers.mGridViews[0].getRefreshableView();
		waitFor(() -> grid.getAdapter() != null);
		// A page holds 20 papers, so the 21st needs a tap on the footer. After that tap all 21 are
		// shown and the footer hides.
		assertEquals(20, grid.getAdapter().getCount()); // 21 papers in all
		find(papers.mGridViews[0], FooterLayout.class).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 21);
		assertEquals(8, (int) ids(grid).get(20)); // the least downloaded
		assertFalse(find(papers.mGridViews[0], FooterLayout.class).isShown());

		final RingAct rings = fromCateButton(RingAct.class, R.id.cate_ring);
		final ListView list = rings.mListViews[0].getRefreshableView();
		waitFor(() -> list.getAdapter() != null);
		assertEquals(20, ids(list).size());
		find(rings.mListViews[0], FooterLayout.class).performClick();
		waitFor(() -> ids(list).size() == 21);
		assertEquals(7, (int) ids(list).get(20));
	}

	@Test
	public void localWallpaperOpensInPreviewAndIsDeleted() throws Exception {
		WallPaper paper = new BllPaper().getCatePaper(mContext, 3, 1, null).myPapers.get(0);
		// The file goes where the local list looks for it: the wallpaper download folder, named by
		// the hash code of myMideumImg.
		File file = new File(BasePath.getDownloadPath("wallpaper") + paper.myMideumImg.hashCode());
		Files.write(file.toPath(), fetch(paper.myLoadUrl)); // a wallpaper downloaded before

		final WallPaperAct papers = fromCateButton(WallPaperAct.class, R.id.cate_paper);
		assertFalse(papers.mLocalsView.isShown()); // online first
		// The first title menu button switches to the list of local files.
		papers.mTitleMenu.getChildAt(0).performClick();
		waitFor(() -> papers.mLocalsView.getAdapter() != null);
		assertEquals(Arrays.asList(file.getAbsolutePath()), papers.mLocalAdapter.mDatas);
		papers.mLocalsView.performItemClick(null, 0, 0);

		PreviewAct preview = open(PreviewAct.class, nextStarted());
		TextView more = (TextView) preview.findViewById(R.id.btn_more);
		assertEquals(preview.getString(R.string.preview_del), more.getText().toString());
		// The local file is decoded into the preview, so a bitmap is showing.
		assertTrue(preview.mCurIv.getBitmap() != null);
		// For a local paper btn_more deletes, as its preview_del label shows. With the only file
		// gone, the preview has nothing left and finishes.
		more.performClick();
		assertFalse(file.exists());
		assertTrue(preview.isFinishing()); // nothing left to show
	}

	@Test
	public void previewDownloadsSetsAndRotatesWallpaper() throws Exception {
		BllPaper bll = new BllPaper().getCatePaper(mContext, 3, 1, null); // papers 7, 6
		Intent it = new Intent(mContext, PreviewAct.class).putExtra(PreviewAct.EXTRA_PAPER, bll.myPapers)
				.putExtra(PreviewAct.EXTRA_SELECT_INDEX, 1);
		final PreviewAct preview = open(PreviewAct.class, it);
		WallPaper paper = preview.getCurPaper();
		assertEquals(6, paper.myId);
		final List<String> labels = new ArrayList<String>();
		// Records every label the first button shows, so the progress text that appears between
		// "download" and "set" can still be checked afterwards.
		preview.mFirtBtn.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) {
				labels.add(s.toString());
			}
		});
		final String download = preview.getString(R.string.download), set = preview.getString(R.string.preview_paper);
		assertEquals(download, preview.mFirtBtn.getText().toString());
		preview.mFirtBtn.performClick();
		waitFor(() -> set.equals(preview.mFirtBtn.getText().toString()));
		// The second label change must end in a bracketed percentage such as "(42%)", which shows
		// that progress was reported while downloading.
		assertTrue(labels.toString(), labels.get(1).matches(".*\\(\\d+%\\)")); // progress
		File file = new File(preview.getPaperPath(paper));
		// The saved file must have as many bytes as the server sends, so a partial write fails
		// here.
		assertEquals(fetch(paper.myLoadUrl).length, file.length());

		// Moving the gallery relabels the button from the current paper's file: "download" for
		// paper 7, which has no file, and "set" for paper 6.
		preview.mGallery.setSelection(0); // paper 7 is not downloaded
		assertEquals(download, preview.mFirtBtn.getText().toString());
		preview.mGallery.setSelection(1);
		assertEquals(set, preview.mFirtBtn.getText().toString());
		preview.mFirtBtn.performClick();
		// sBitmap is filled only by setStream, so waiting for it shows that the "set" click
		// reached WallpaperManager with decodable data.
		waitFor(() -> ShadowWallpapers.sBitmap != null);
		assertEquals(800, ShadowWallpapers.sBitmap.getHeight());

		waitFor(() -> preview.mCurIv.getBitmap() != null);
		Bitmap before = preview.mCurIv.getBitmap();
		// Rotating swaps the bitmap's sides, so a w by h image becomes h by w.
		preview.findViewById(R.id.btn_rote).performClick();
		assertEquals(before.getWidth(), preview.mCurIv.getBitmap().getHeight());
		assertEquals(before.getHeight(), preview.mCurIv.getBitmap().getWidth());
	}

	@Test
	public void failedWallpaperDownloadLeavesNoFile() throws Exception {
		ArrayList<WallPaper> list = new BllPaper().getCatePaper(mContext, 3, 1, null).myPapers;
		WallPaper gone = list.get(0);
		gone.myLoadUrl = gone.myLoadUrl.replace("paper_7", "paper_99"); // no such file on the market
		// The preview opens on paper 7, whose URL now names a file the server does not have.
		final PreviewAct preview = open(PreviewAct.class, new Intent(mContext, PreviewAct.class).putExtra(PreviewAct.EXTRA_PAPER, list));
		preview.mFirtBtn.performClick();
		// The button is disabled while the download runs and is enabled again once the download
		// has failed.
		assertFalse(preview.mFirtBtn.isEnabled());
		waitFor(() -> preview.mFirtBtn.isEnabled());
		assertEquals(preview.getString(R.string.download), preview.mFirtBtn.getText().toString());
		// The error toast is preview_down_error formatted with the paper's title.
		assertEquals(String.format(preview.getString(R.string.preview_down_error), "几何线条"), ShadowToast.getTextOfLatestToast());
		// A failed download must leave no partial file at the paper's path.
		assertFalse(new File(preview.getPaperPath(gone)).exists());
	}

	@Test
	public void previewMenuFavNeedsLoginThenSharesAndDeletes() throws Exception {
		ArrayList<WallPaper> list = new BllPaper().getCatePaper(mContext, 3, 1, null).myPapers; // 7, 6
		File file = new File(BasePath.getDownloadPath("wallpaper") + list.get(0).myMideumImg.hashCode());
		// An empty file at paper 7's path counts as a local copy, which the delete entry at the
		// end removes.
		file.createNewFile();
		final PreviewAct preview = open(PreviewAct.class, new Intent(mContext, PreviewAct.class).putExtra(PreviewAct.EXTRA_PAPER, list));
		View more = preview.findViewById(R.id.btn_more);
		more.performClick();
		pick(0); // fav, logged out
		// Choosing fav while logged out starts LoginAct instead of adding a favourite.
		assertEquals(LoginAct.class.getName(), nextStarted().getComponent().getClassName());

		// regester also logs the new account in, so the second fav click goes through.
		assertTrue(BllLogin.regester(mContext, "papers", "secret").mResult.isSucceed());
		more.performClick();
		pick(0);
		// The fav is sent in the background, so the test polls the server's favourite papers until
		// exactly one appears.
		waitFor(() -> new FavAct().new BllPaper().getFavPaper(mContext, new CPage()).myPapers.size() == 1);
		more.performClick();
		pick(1); // share
		assertTrue(sharedText().contains("几何线条"));

		more.performClick();
		pick(2); // delete: the file and the page go
		assertFalse(file.exists());
		// Deleting also removes the current page: of papers 7 and 6 only 6 is left, and it becomes
		// the current paper.
		assertEquals(1, preview.mList.size());
		assertEquals(6, preview.getCurPaper().myId);
	}

	@Test
	public void screenshotsPageWithTheHintBarAndNoListCloses() throws Exception {
		// App 101's screenshots go to the preview through EXTRA_PREVIEW rather than EXTRA_PAPER.
		ArrayList<PicDownItem> shots = new BllDetail().getDetailFromId(mContext, 101).softDetail.mPics;
		Intent it = new Intent(mContext, PreviewAct.class).putExtra(PreviewAct.EXTRA_PREVIEW, shots);
		PreviewAct preview = open(PreviewAct.class, it);
		// In screenshot mode the bottom bar is hidden and the hint bar shows one mark per picture.
		// Selecting picture 2 moves the mark to index 2.
		assertFalse(preview.mBottomView.isShown());
		assertEquals(3, preview.mHitbar.getTotal());
		preview.mGallery.setSelection(2);
		assertEquals(2, preview.mHitbar.getSelectIndex());

		// An intent with neither list is refused: the preview finishes at once and toasts
		// preview_params_error.
		assertTrue(open(PreviewAct.class, new Intent(mContext, PreviewAct.class)).isFinishing());
		assertEquals(mContext.getString(R.string.preview_params_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringsPlayThenSaveAndSetAsRingtone() throws Exception {
		// Registers MediaStoreProvider under the media authority, so the app's ringtone code
		// writes its rows into sRows.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		final RingAct rings = fromCateButton(RingAct.class, R.id.cate_ring);
		final ListView[] lists = { rings.mListViews[0].getRefreshableView(), rings.mListViews[1].getRefreshableView() };
		waitFor(() -> lists[0].getAdapter() != null);
		assertEquals(Arrays.asList(5, 3, 6, 1, 2, 4), ids(lists[0]).subList(0, 6)); // most downloaded first
		rings.mCatesView.performItemClick(null, 2, 0); // 搞笑: ring 3 more downloaded, 4 newer
		waitFor(() -> lists[0].getAdapter() != null);
		assertEquals("搞笑", rings.mSubTv.getText().toString());
		assertEquals(Arrays.asList(3, 4), ids(lists[0]));
		// Menu child 1 is the newest sort, whose rows appear in mListViews[1].
		rings.mMenuView.getChildAt(1).performClick();
		// The rows must be laid out as well, because row() reads child views and not the adapter.
		waitFor(() -> lists[1].getAdapter() != null && lists[1].getChildCount() > 0);
		assertEquals(Arrays.asList(4, 3), ids(lists[1]));

		// play ring 4: it is fetched into the cache, then played with progress
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BasePath.getCachePath("temp") + 4),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Tapping the row image plays the ring. The media info registered above is for the cache
		// path, temp plus the ring id 4, which is where the player's file is fetched.
		row(lists[1], 0).findViewById(R.id.item_image).performClick();
		waitFor(() -> Player.getInstance().getCurState(4) == 1 && row(lists[1], 0).findViewById(R.id.item_progress).isShown());
		final ProgressBar bar = (ProgressBar) row(lists[1], 0).findViewById(R.id.item_progress);
		waitFor(() -> bar.getProgress() > 0);
		// Secondary progress at 100 means the cache file was fetched in full before playing began.
		assertEquals(100, bar.getSecondaryProgress());
		row(lists[1], 0).findViewById(R.id.item_image).performClick(); // stop
		assertEquals(0, Player.getInstance().getCurState(4));
		// After stopping, the row shows its time text again.
		waitFor(() -> row(lists[1], 0).findViewById(R.id.item_time).isShown());

		// the played ring is saved from the cache without a download, then set as ringtone
		final Button btn = (Button) row(lists[1], 0).findViewById(R.id.item_down);
		// A ring that has been played shows item_save, not download. The tap copies the cached
		// file into a finished download record at once, which is why the next lines check it
		// without waiting.
		assertEquals(rings.getString(R.string.item_save), btn.getText().toString());
		btn.performClick();
		// Download records are keyed by the file type's name value followed by the ring id.
		FileSeed fs = RecodeInfo.myRecodeMap.get(FileSeed.FileType.RING.getNameValue() + 4);
		assertTrue(fs.isLoadFinish());
		assertEquals(fetch(fs.getURL()).length, new File(fs.getAbsolutePath()).length());
		waitFor(() -> rings.getString(R.string.state_finish_ring).equals(btn.getText().toString()));
		// On a finished ring the button opens a list dialog, and entry 0 makes the file the
		// ringtone.
		btn.performClick();
		pick(0);
		btn.performClick();
		pick(2); // also as alarm: the file's row keeps its ringtone flag
		// Both choices changed one row: update finds rows by their DATA path, so the second choice
		// merges into the row the first one inserted.
		ContentValues row = MediaStoreProvider.sRows.get(0);
		assertEquals(fs.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		// The flags are read in FLAGS order: ringtone, notification, alarm. Ringtone and alarm are
		// set, notification is not.
		assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(flag(row, 0), flag(row, 1), flag(row, 2)));
		// The settings store the row's content URI, and the provider numbers rows from 1, so the
		// first row's URI ends in "/1".
		assertTrue(Settings.System.getString(rings.getContentResolver(), Settings.System.RINGTONE).endsWith("/1"));
		assertTrue(Settings.System.getString(rings.getContentResolver(), Settings.System.ALARM_ALERT).endsWith("/1"));
	}

	/** A category left while its wallpapers or rings loaded: the category chosen since shows its own. */
	@Test
	public void categoryChosenDuringALoadShowsItsOwnItems() throws Exception {
		WallPaperAct papers = fromCateButton(WallPaperAct.class, R.id.cate_paper);
		RingAct rings = fromCateButton(RingAct.class, R.id.cate_ring);
		BaseCateListAct[] screens = { papers, rings };
		final AbsListView[] views = { papers.mGridViews[0].getRefreshableView(), rings.mListViews[0].getRefreshableView() };
		// Holds the background halves of AsyncTasks, so the test decides when a category's load
		// completes relative to its clicks.
		ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
		for (int i = 0; i < 2; i++) {
			final AbsListView view = views[i];
			waitFor(() -> view.getAdapter() != null);
			TestHarness.holdTasks(tasks);
			try {
				screens[i].mCatesView.performItemClick(null, 1, 0);
				// Runs the held tasks, so category 1's list arrives and is recorded as the
				// expected ids.
				TestHarness.pump(tasks, 3);
				List<Integer> first = ids(view);
				screens[i].mCatesView.performItemClick(null, 2, 0); // starts loading
				screens[i].mCatesView.performItemClick(null, 1, 0); // back before it arrives
				TestHarness.pump(tasks, 3);
				// The load for category 2 must not replace the list of category 1, the category
				// chosen last.
				assertEquals(first, ids(view));
			} finally {
				// Restores the normal AsyncTask executor even when an assertion fails, so the
				// second screen and later tests run unheld.
				ShadowPausedAsyncTask.overrideExecutor(null);
			}
		}
	}

	/** A sound started while another ring still downloads keeps playing when that download ends. */
	@Test
	public void soundStartedDuringAnotherRingsDownloadKeepsPlaying() throws Exception {
		final CountDownLatch asked = new CountDownLatch(1), slow = new CountDownLatch(1);
		final AtomicBoolean sent = new AtomicBoolean();
		// A path that blocks until the test releases slow, which keeps ring 91's download open
		// while ring 92 starts. asked tells the test that the request has arrived.
		sServer.createContext("/down/slowring", ex -> {
			asked.countDown();
			try {
				slow.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, 3);
			ex.getResponseBody().write(new byte[] { 1, 2, 3 });
			ex.close();
			sent.set(true);
		});
		File local = new File(mContext.getCacheDir(), "local.mid");
		Files.write(local.toPath(), new byte[] { 1 });
		// A one-byte local file with a long duration, so it is still playing when the held
		// download ends.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(100000, 0));
		try {
			Player.getInstance().play(91, "http://app.softmarket.example/down/slowring");
			// Makes sure ring 91's download is under way before ring 92 is played.
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			Player.getInstance().play(92, local.getPath());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, Player.getInstance().getCurState(92));
		} finally {
			// Released in finally, so the server's handler never stays blocked when an assertion
			// fails.
			slow.countDown();
		}
		waitFor(sent::get);
		Thread.sleep(300); // the download's end reaches the main looper
		shadowOf(Looper.getMainLooper()).idle();
		// When ring 91's download ends, it must neither stop nor replace ring 92.
		assertEquals(1, Player.getInstance().getCurState(92));
	}

	@Test
	public void downloadedRingPlaysItsFileAndIsFavedSharedDeleted() throws Exception {
		final RingAct rings = fromCateButton(RingAct.class, R.id.cate_ring);
		final ListView list = rings.mListViews[0].getRefreshableView();
		waitFor(() -> list.getChildCount() > 0);
		final Button btn = (Button) row(list, 0).findViewById(R.id.item_down); // ring 5
		btn.performClick();
		// The click only asks for DownService; the test takes the service intent from the
		// application and runs the service itself.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(DownService.class, start).create().startCommand(0, 1); // as the system would
		final FileSeed fs = RecodeInfo.myRecodeMap.get(FileSeed.FileType.RING.getNameValue() + 5);
		waitFor(() -> fs.isLoadFinish() && rings.getString(R.string.state_finish_ring).equals(btn.getText().toString()));

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fs.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		row(list, 0).findViewById(R.id.item_image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Player.getInstance().getCurState(5));
		assertEquals("", Player.existCache("5")); // nothing fetched for the preview

		DownloadManagerAct manager = open(DownloadManagerAct.class, new Intent(mContext, DownloadManagerAct.class).putExtra("extratype", 2));
		manager.mExpandView.performItemClick(null, 2, 0); // the finished ring
		pick(0); // open
		Intent view = nextStarted();
		assertEquals(Uri.parse("file://" + fs.getAbsolutePath()), view.getData());
		assertEquals("audio/*", view.getType());

		assertTrue(BllLogin.regester(mContext, "rings", "secret").mResult.isSucceed());
		// With the ring downloaded, the button's dialog holds fav, share and delete at entries 3,
		// 4 and 5.
		btn.performClick();
		pick(3); // fav
		waitFor(() -> new FavAct().new BllRing().getFavRing(mContext, new CPage()).myRings.size() == 1);
		btn.performClick();
		pick(4); // share
		assertTrue(sharedText().contains("叮咚"));
		btn.performClick();
		pick(5); // delete
		assertFalse(new File(fs.getAbsolutePath()).exists());
		// Deleting removes both the file and its record, and the button goes back to download.
		assertNull(RecodeInfo.myRecodeMap.get(fs.getKey()));
		assertEquals(rings.getString(R.string.download), btn.getText().toString());
	}

	@Test
	public void ringSortTappedDuringTheFirstLoadGetsItsList() throws Exception {
		List<Runnable> tasks = new ArrayList<Runnable>(); // background halves, run when the test says
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		RingAct rings = open(RingAct.class, null);
		tasks.remove(0).run(); // the categories
		shadowOf(Looper.getMainLooper()).idle(); // sort 0 starts loading
		// The newest sort is tapped while sort 0 is still loading. The loop then runs every queued
		// task in order, idling the main looper after each, so both loads complete.
		rings.mMenuView.getChildAt(1).performClick();
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The second list must hold sort 1's own newest-first result, not the result of sort 0.
		assertEquals(Arrays.asList(6, 4, 1, 3, 2, 5), ids(rings.mListViews[1].getRefreshableView()).subList(0, 6)); // newest
	}

	static int flag(ContentValues row, int i) {
		// A flag that is missing or false counts as 0.
		return Boolean.TRUE.equals(row.getAsBoolean(MediaStoreProvider.FLAGS[i])) ? 1 : 0;
	}

	/** Test-side stand-in for the device's media store: audio rows kept in memory. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so the test can read the rows the app wrote. onCreate clears it, so each
		 * setupContentProvider starts with no rows.
		 */
		static final List<ContentValues> sRows = new ArrayList<ContentValues>();
		/**
		 * The order matters: index i is flag(row, i) and cursor column i + 1 in query.
		 */
		static final String[] FLAGS = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };

		public boolean onCreate() {
			sRows.clear();
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only _id and the three flags are returned, whatever projection is asked for.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", FLAGS[0], FLAGS[1], FLAGS[2] });
			for (int i = 0; i < sRows.size(); i++) {
				ContentValues row = sRows.get(i);
				// Rows match only when their DATA equals args[0]. The selection text is ignored,
				// so callers must pass the path as the first argument.
				if (row.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]))
					c.addRow(new Object[] { i + 1, flag(row, 0), flag(row, 1), flag(row, 2) });
			}
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			sRows.add(values);
			// The new row's id is the list size after adding it, so the first insert returns
			// uri/1.
			return ContentUris.withAppendedId(uri, sRows.size());
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			Cursor c = query(uri, null, selection, args, null);
			while (c.moveToNext())
				sRows.get(c.getInt(0) - 1).putAll(values);
			return c.getCount();
		}

		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is deleted; rows stay for the test to read.
			return 0;
		}

		public String getType(Uri uri) {
			return "audio/x-wav";
		}
	}

	/** Robolectric's wallpaper shadow needs a class SDK 35 lacks; this one keeps what setStream is given. */
	@Implements(WallpaperManager.class)
	public static class ShadowWallpapers {
		/**
		 * The last bitmap setStream received. It is static so the test can read it without the
		 * WallpaperManager instance.
		 */
		static Bitmap sBitmap;

		@Implementation
		protected int setStream(InputStream data, Rect crop, boolean backup, int which) {
			// The stream is decoded as it is; crop, backup and which are ignored.
			sBitmap = BitmapFactory.decodeStream(data);
			return 1;
		}
	}
}
