/*
 * Robolectric tests of the app's custom widgets against the market server: a paged pull-to-refresh
 * list, the workspace and menu bar kept in step, a colour state list, MenuBar measuring and
 * layout, and a SimpleDialog that refuses to close. Here the app's work runs on real threads, not
 * in a held queue. waitFor therefore sleeps and advances the main looper until a condition holds.
 * Each test ends by clearing the user BllData holds and stopping the server.
 */
package com.solrano.soft.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrano.base.account.UserAct;
import com.solrano.base.account.bean.CUser;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.ui.view.MenuBar;
import com.solrano.base.ui.view.WorkspaceView;
import com.solrano.base.ui.window.SimpleDialog;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.MainAct;
import com.solrano.soft.adapter.BaseBllAdapter;
import com.solrano.soft.TestHarness;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	HttpServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = TestHarness.startMarket();
	}

	@After
	public void stopServer() {
		// Cleared because dialogWhoseListenerAnswersFalseStaysOpen sets a user, which would
		// otherwise stay for later tests.
		BllData.setUser(null, false);
		mServer.stop(0);
	}

	/** Runs the main looper until the condition holds (the app's tasks run on real threads). */
	static void waitFor(Activity act, Condition c) throws InterruptedException {
		// At most 200 rounds of a 25 ms sleep plus 25 ms of main-looper time, about 5 s of real
		// time; idling delivers what background threads posted, and the final assert fails the
		// test on time-out.
		for (int i = 0; i < 200 && !c.ok(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		assertTrue(c.ok());
	}

	interface Condition {
		boolean ok();
	}

	static BaseBllAdapter adapterOf(PullToRefreshListView lv) {
		return (BaseBllAdapter) lv.getRefreshableView().getAdapter();
	}

	@Test
	public void pullingUpOnHomePagedListLoadsPage2() throws Exception {
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		MenuBar menu = (MenuBar) act.findViewById(R.id.sub_menu);
		final PullToRefreshListView lv = (PullToRefreshListView) act.findViewById(R.id.listview2);
		menu.getChildAt(2).performClick();
		waitFor(act, new Condition() {
			public boolean ok() {
				// The adapter is null until the first load sets it, so it is checked before its
				// count.
				return adapterOf(lv) != null && adapterOf(lv).getCount() > 0;
			}
		});
		BaseBllAdapter adapter = adapterOf(lv);
		// The first load must be page 1.
		assertEquals(1, adapter.getPage().getP());
		int firstCount = adapter.getCount();

		// Scroll to the end, then drag upwards past the "more" footer.
		ListView list = lv.getRefreshableView();
		// Selecting the last item scrolls the list to its end, and idling lets that selection be
		// laid out before the drag.
		list.setSelection(firstCount - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The drag starts at 80% of the height and moves up 40 px ten times, 10 ms apart, ending
		// 400 px above where it began.
		float x = lv.getWidth() / 2f, y = lv.getHeight() * 0.8f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 400, 0));

		final int count1 = firstCount;
		waitFor(act, new Condition() {
			public boolean ok() {
				// This waits for more items than the first page had; the adapter's page must then
				// be 2, not a reload of page 1.
				return adapterOf(lv).getCount() > count1;
			}
		});
		assertEquals(2, adapterOf(lv).getPage().getP());
	}

	@Test
	public void workspaceScrollReportsScreenToMenu() throws Exception {
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		MenuBar menu = (MenuBar) act.findViewById(R.id.sub_menu);
		WorkspaceView ws = (WorkspaceView) act.findViewById(R.id.workspace);
		ws.scrollToScreen(3);
		// The screen's listener clicks tab 3, which marks it as the current one.
		assertEquals(3, menu.getCurrentPos());
		// The current tab is disabled, and this happens inside scrollToScreen itself, with no
		// looper run in between.
		assertFalse(menu.getChildAt(3).isEnabled());
	}

	/** A disabled checkable view, such as a checkbox, gets the disabled colour. */
	@Test
	public void disabledCheckableViewGetsItsDisabledColour() {
		int[] disabledCheckable = { android.R.attr.state_checkable };
		// The state set holds state_checkable without state_enabled, so it reads as disabled; the
		// colour must be GRAY, the third argument, not the RED fallback.
		assertEquals(Color.GRAY, ViewHelper.getColor(Color.WHITE, Color.BLUE, Color.GRAY).getColorForState(disabledCheckable, Color.RED));
	}

	/** A button inserted at an index lands there; the bar's width counts its padding; wrap-content buttons centre in their shares. */
	@Test
	public void menuBarInsertsMeasuresAndCentres() {
		MenuBar bar = new MenuBar(RuntimeEnvironment.getApplication());
		bar.setAdapter(new String[] { "甲", "乙" }, -1, false, false);
		// Index 0 puts 丙 before 甲 and 乙; it is removed again so the bar measures just the two
		// buttons.
		bar.addView(R.drawable.btn_default, 0, "丙");
		assertEquals("丙", ((TextView) bar.getChildAt(0)).getText().toString());
		bar.removeViewAt(0);
		bar.setPadding(10, 0, 10, 0);
		// AT_MOST lets the bar wrap its content, so its width must be the two buttons plus 10 + 10
		// padding.
		bar.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		int width = bar.getChildAt(0).getMeasuredWidth() + bar.getChildAt(1).getMeasuredWidth();
		assertEquals(width + 20, bar.getMeasuredWidth());
		bar.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		bar.layout(0, 0, 1000, 100);
		View first = bar.getChildAt(0);
		// EXACTLY 1000 less 20 padding leaves 980, two shares of 490; a button 90 wide would then
		// start at 10 + 200 = 210.
		assertEquals(10 + (490 - first.getMeasuredWidth()) / 2, first.getLeft());
	}

	@Test
	public void dialogWhoseListenerAnswersFalseStaysOpen() throws Exception {
		CUser user = new CUser();
		user.setUserid(1);
		// A token of 32 characters is the length BllData counts as logged in, so UserAct opens for
		// this user.
		user.setLxt("0123456789abcdef0123456789abcdef");
		BllData.setUser(user, false);
		UserAct act = Robolectric.buildActivity(UserAct.class).setup().get();
		act.findViewById(R.id.mn_modify).performClick();
		Dialog dia = ShadowDialog.getLatestDialog();
		assertTrue(dia instanceof SimpleDialog);

		// The old password is empty: the listener answers false and marks the edit.
		dia.findViewById(R.id.dialog_ok).performClick();
		assertTrue(dia.isShowing());
		EditText old = ((SimpleDialog) dia).mEdit;
		assertNotNull(old.getError());

		// Cancel still closes the dialog though the field is empty.
		dia.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(dia.isShowing());
	}
}
