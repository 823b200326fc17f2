package ci.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ci.mobile.db.DBHelper;
import ciapi.CiXmlApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs each test against the API stand-in, with the app's static state reset and external storage
 * mounted. AsyncTasks run on real threads that finishTasks() waits for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static CiXmlApi api;
	static final ExecutorService pool = Executors.newCachedThreadPool();
	static final List<Future<?>> tasks = new ArrayList<Future<?>>();

	@BeforeClass
	public static void startApi() {
		// Set once per class, before any screen is built.
		api = CiXmlApi.start(0);
		System.setProperty("ci.api.url", api.url());
	}

	@AfterClass
	public static void stopApi() {
		api.stop();
	}

	@Before
	public void resetState() {
		// Static state outlives each test in the same JVM, so every global is reset before each
		// test.
		DBHelper.dbHelper = null;
		Globals.dbHelper = null;
		Globals.selectedCountry = null;
		Globals.hsNumber = "";
		Globals.ruling = null;
		Globals.rulingNumber = "";
		Globals.gtResult = null;
		Globals.filtersText = "";
		Globals.useItemSelected = false;
		Globals.username = "";
		Globals.password = "";
		Globals.validated = false;
		XMLfunctions.errorMessage = null;
		XMLfunctions.error = false;
		// Mounted, so SDCardMgr.getSDCardStatusAndCreate() returns true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each AsyncTask runs on the pool and is recorded so finishTasks can wait for it.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			synchronized (tasks) {
				tasks.add(pool.submit(r));
			}
		});
	}

	/** Waits for every AsyncTask, and for those their results start, and runs the main looper. */
	static void finishTasks() {
		while (true) {
			// Idling runs the finished tasks' main-thread results, which may start further tasks.
			shadowOf(Looper.getMainLooper()).idle();
			Future<?> next = null;
			synchronized (tasks) {
				for (Future<?> f : tasks) {
					// Any unfinished task will do; the loop comes back until none is left.
					if (!f.isDone()) next = f;
				}
			}
			if (next == null) {
				// A last idle delivers the results of the tasks that just finished.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			try {
				// The timeout turns a hung task into a failure instead of a stuck run.
				next.get(20, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	/** From here on an AsyncTask waits in the list returned until the test runs it. */
	static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Replaces the pool executor that resetState set, until the next test.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the held tasks' background parts; their results wait on the main looper. */
	static void runHeld(List<Runnable> held) {
		for (Runnable r : held) r.run();
		held.clear();
	}

	/** Closes the screen while its request is held, then runs it: the progress dialog is gone and nothing more shows. */
	static void closeBeforeTheReply(ActivityController<?> screen, List<Runnable> held) {
		// Destroyed first, so the reply arrives with no screen to show anything on.
		screen.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		int shown = ShadowDialog.getShownDialogs().size();
		runHeld(held);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** A tap as a finger makes it: down and up on the view's touch listener. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A swipe across the foot of the view: dx < 0 moves the finger left (next page). */
	static void swipe(View v, int dx) {
		try {
			Thread.sleep(510); // the screens take one page change per half second
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		long t = SystemClock.uptimeMillis();
		// Ten pixels above the foot, but never below 10 when the view has no height yet.
		int y = Math.max(v.getHeight() - 10, 10);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
