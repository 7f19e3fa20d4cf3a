/*
 * Static helpers shared by the test classes around Robolectric. startMarket and proxyTo route the
 * app's URL connections to a local server through JVM proxy properties. holdTasks and pump queue
 * AsyncTask background work and run it in steps. open and close keep a newest-first list of
 * controllers to destroy, and waitFor turns the main looper until a condition holds. Proxying has
 * to be set before the app's first request, and renewImageExecutor needs the current test's
 * application to exist.
 */
package com.solrano.soft;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solrano.base.download.DownloadManager;
import com.solrano.base.image.ImageLoader;
import com.solrano.base.ui.app.BaseApplication;
import com.sun.net.httpserver.HttpServer;

import market.MarketServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * What the test classes share: the market stand-in as every http:// request's proxy, the app's
 * AsyncTasks held until a test runs them, the screens a test opened, and waiting on the main looper.
 */
public final class TestHarness {
	private TestHarness() {
	}

	/** Starts the market stand-in and sends every http:// request to it. */
	public static HttpServer startMarket() throws IOException {
		return proxyTo(MarketServer.start(0));
	}

	/** Sends every http:// request to this server, and every https:// one to its https side if it has one. */
	public static HttpServer proxyTo(HttpServer server) throws IOException {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port is read back from the started server, so any port it bound to works.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Integer tls = MarketServer.tlsProxyPort(server);
		if (tls != null) {
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(tls));
			HttpsURLConnection.setDefaultSSLSocketFactory(MarketServer.tls().getSocketFactory());
		}
		return server;
	}

	/** Holds the background halves of the app's AsyncTasks in tasks, for pump to run. */
	public static void holdTasks(Queue<Runnable> tasks) {
		// Each AsyncTask's background part becomes a Runnable added to the queue instead of a
		// thread run, so nothing happens until pump is called.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	/** Rounds of: the main looper moves on 100 ms, then the held tasks run in the order they were started. */
	public static void pump(Queue<Runnable> tasks, int rounds) {
		for (int i = 0; i < rounds; i++) {
			// Timed posts due within the 100 ms are delivered first, so any task they start joins
			// this round's queue.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Runnable r; (r = tasks.poll()) != null;) {
				r.run();
				// Idling after each task delivers its main-thread result before the next task
				// runs; poll keeps reading, so a task started from that result still runs in this
				// round.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/**
	 * Robolectric ends each test's application with onTerminate, which shuts down the executor that
	 * ImageLoader keeps in a static field; a device process never outlives its application.
	 */
	public static void renewImageExecutor() throws Exception {
		// The replacement comes from the current application's executor, so this must run after
		// that application exists, as in a @Before method.
		Field f = ImageLoader.class.getDeclaredField("mExecutorService");
		f.setAccessible(true);
		f.set(null, BaseApplication.getContext().getExecutor());
	}

	/** Opens the screen and lists it first in opened, for close. */
	public static <T extends Activity> T open(List<ActivityController<?>> opened, Class<T> cls, Intent it) {
		// setup takes the screen through create, start, resume and visible before it is returned.
		ActivityController<T> c = Robolectric.buildActivity(cls, it).setup();
		// Index 0 keeps the list newest first, so close destroys later screens before the earlier
		// ones that started them.
		opened.add(0, c);
		return c.get();
	}

	/** Closes every screen opened, so BaseActivity's count and exit flag start clean for the next test. */
	public static void close(List<ActivityController<?>> opened) {
		// Destroying in list order ends the newest screen first.
		for (ActivityController<?> c : opened)
			c.destroy();
	}

	/** Tasks that load on background threads finish on the main looper: runs it until done holds. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 400 tries, each 20 ms of looper time plus a 20 ms real sleep (about 8 seconds of
		// wall time), give background threads time to post their results; the final assertTrue
		// fails the test if done never holds.
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	/** The listeners DownloadManager still tells of downloads. */
	public static List<Object> taskListeners() throws Exception {
		Field f = DownloadManager.class.getDeclaredField("myTaskListener");
		f.setAccessible(true);
		List<Object> listeners = new ArrayList<Object>();
		// Each entry is a WeakReference, and get returns null once its listener has been
		// collected, so the result can hold nulls.
		for (Object ref : (List<?>) f.get(DownloadManager.getInstance()))
			listeners.add(((WeakReference<?>) ref).get());
		return listeners;
	}

	public static Intent nextStarted() {
		// Returns and removes the oldest Intent the application was asked to start, or null when
		// none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
