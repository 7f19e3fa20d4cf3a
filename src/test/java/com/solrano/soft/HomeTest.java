/*
 * Builds MainAct under Robolectric against the HTTP server and checks the home picture mosaic, the
 * recommendation lists and the fallback to bundled data once the server is stopped. Loads finish
 * off the main thread, so the helpers poll: each round idles the main looper 20 ms and sleeps 20
 * ms, for up to 300 rounds, until the expected adapter type is present. The mosaic's backing list
 * is read by reflection from HomePicAdapter's private mList.
 */
package com.solrano.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solrano.soft.adapter.HomePicAdapter;
import com.solrano.soft.adapter.HomeRAdapter;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllHomeRecommend;
import com.sun.net.httpserver.HttpServer;
import com.talnotor.soft.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** J2 home: the picture mosaic and the recommendations from the stand-in, and the bundled raw/homecache when the load fails. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	HttpServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = TestHarness.startMarket();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	@SuppressWarnings("unchecked")
	static List<Software> mosaic(MainAct act) throws Exception {
		// Advancing the looper clock delivers results posted to the main thread, and the real
		// sleep gives background threads time. After 300 rounds the field read runs anyway, and a
		// wrong adapter makes f.get throw.
		for (int i = 0; i < 300 && !(act.mAdapters[0] instanceof HomePicAdapter); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		Field f = HomePicAdapter.class.getDeclaredField("mList");
		f.setAccessible(true);
		return (List<Software>) f.get(act.mAdapters[0]);
	}

	/** Each 16-cell block holds 7 games, 2 prettify and 7 software cells, as HomePicAdapter lays them out. */
	@Test
	public void mosaicFillsEveryCellByKind() throws Exception {
		List<Software> list = mosaic(Robolectric.buildActivity(MainAct.class).setup().get());
		// Two 16-cell blocks.
		assertEquals(32, list.size());
		// Dividing by 100 gives the id's hundreds, so these cells must hold ids 200 to 299; for
		// example, 205 / 100 == 2. The second block repeats the first block's game cells 6 and 14
		// as 22 and 30.
		for (int i : new int[] { 0, 5, 6, 8, 12, 13, 14, 22, 30 })
			assertTrue("cell " + i, list.get(i).mId / 100 == 2);
		// Cells 20 and 25 are cells 4 and 9 shifted by one block.
		for (int i : new int[] { 4, 9, 20, 25 })
			assertTrue("cell " + i, list.get(i).mId < 100); // prettify topics
	}

	/** A tap on a game cell opens its detail; one on a prettify cell opens the topic's detail. */
	@Test
	public void mosaicTapOpensDetail() throws Exception {
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		List<Software> list = mosaic(act);
		act.mAdapters[0].getView(0, null, null).findViewById(R.id.item_layout).performClick();
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(list.get(0).mId, it.getIntExtra("softid", 0));
		assertFalse(it.hasExtra("typepf"));
		// Row 1's second layout maps to cell 4, so a single adapter row spans several mosaic
		// cells.
		act.mAdapters[0].getView(1, null, null).findViewById(R.id.item_layout2).performClick();
		it = shadowOf(act).getNextStartedActivity();
		assertEquals(list.get(4).mId, it.getIntExtra("softid", 0));
		assertTrue(it.getBooleanExtra("typepf", false));
	}

	/** Recommendations: the software section first; the sub-menu's second item shows the games. */
	@Test
	public void recommendationsSwitchFromSoftwareToGames() throws Exception {
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		act.mMenu.getChildAt(1).performClick();
		for (int i = 0; i < 300 && !(act.mAdapters[1] instanceof HomeRAdapter); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		HomeRAdapter adapter = (HomeRAdapter) act.mAdapters[1];
		assertEquals(2, adapter.getCount()); // 6 software in rows of four
		// Software ids fall in the 100s, and after the switch the first cell holds a game id in
		// the 200s.
		assertTrue(firstCell(adapter).mId / 100 == 1);
		act.mSubMenu.getChildAt(1).performClick();
		assertEquals(2, adapter.getCount());
		assertTrue(firstCell(adapter).mId / 100 == 2);
	}

	/** The app whose name the first row's first cell shows. */
	static Software firstCell(HomeRAdapter adapter) {
		// Matches by displayed name, so it returns null if no item has that name, and the caller's
		// mId access then throws.
		View row = adapter.getView(0, null, null);
		String name = ((TextView) row.findViewById(R.id.item_text)).getText().toString();
		for (Software sw : ((BllHomeRecommend) adapter.getBll()).myItems)
			if (sw.mName.equals(name))
				return sw;
		return null;
	}

	@Test
	public void failedLoadFallsBackToBundledCache() throws Exception {
		// Stopped before the activity is built, so the very first load fails.
		mServer.stop(0);
		List<Software> list = mosaic(Robolectric.buildActivity(MainAct.class).setup().get());
		// The bundled cache fills the same 32 cells.
		assertEquals(32, list.size());
	}
}
