/*
 * Drives the main screen, launched from the manifest's launcher activity with Robolectric, after
 * the API server from AppStart has been started and the proxy pointed at it. Tests check the
 * grid's order and new marks, the stored isNewEffect flags, the effects task run by hand, and the
 * dialogs for a broken init answer and for no connection. Some point the proxy at a one-off local
 * server that answers fixed JSON instead.
 */
package com.bellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.bellania.async.LoadEffectsTask;
import com.fedorvlasov.lazylist.LazyAdapter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen, started from the launcher activity against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Context app;

	@Before
	public void startApi() throws Exception {
		// startApi starts the server only once per JVM but repoints the proxy each time, undoing
		// any test that pointed it elsewhere.
		AppStart.startApi();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void gridShowsTheApiEffectsNewestFirstWithTheirNewMarks() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		// The header shows the count of effects that came from the API server's catalogue.
		assertEquals("Effects [8]", Screens.text(main, R.id.infoTxt));
		LazyAdapter adapter = main.getAdapter();
		assertEquals(8, adapter.getCount());
		for (int i = 0; i < 8; i++) {
			// the catalogue's effects 1 to 8 are 1, 3, 6, 15, 30, 45, 60 and 90 days old
			assertTrue((String) adapter.getItem(i), ((String) adapter.getItem(i)).endsWith("/img/list/" + (i + 1) + ".png"));
			// With ages of 1, 3 and 6 days against 15 and older, only the first three cells are
			// marked new.
			assertEquals(i < 3, adapter.isMarkedNew(i));
		}
		// Each effect's new state is stored in the default preferences as isNewEffect plus its id.
		assertTrue(prefs().getBoolean("isNewEffect1", false));
		assertEquals("0", Screens.text(main, R.id.favoritesCount));
		assertEquals(View.GONE, main.fProgress.getVisibility());
	}

	@Test
	public void storedNewFlagsHoldUntilTenDaysHavePassed() throws Exception {
		// A stored false keeps effect 1 unmarked despite its 1-day age; effect 4 is 15 days old,
		// so its stored true is ignored and rewritten as false.
		prefs().edit().putBoolean("isNewEffect1", false).putBoolean("isNewEffect4", true).commit();
		LazyAdapter adapter = Screens.main().get().getAdapter();
		assertFalse(adapter.isMarkedNew(0));
		assertTrue(adapter.isMarkedNew(1));
		assertFalse(adapter.isMarkedNew(3));
		assertFalse(prefs().getBoolean("isNewEffect4", true));
	}

	@Test
	public void effectWithAnUnreadableDateIsListedAsNotNew() throws Exception {
		// A single effect whose date_added cannot be read as a date; the init answer points
		// api_url and api_img_url at this server.
		HttpServer effects = Screens.answering(200, "[{\"id\":\"9\",\"name\":\"Odd Date\",\"window_width\":\"400\","
				+ "\"window_height\":\"300\",\"preview_url\":\"p.png\",\"list_url\":\"l.png\",\"date_added\":\"last week\"}]");
		String at = "http://" + effects.getAddress().getHostString() + ":" + effects.getAddress().getPort();
		HttpServer init = Screens.answering(200, "{\"api_url\":\"" + at + "/aapi\",\"api_img_url\":\"" + at
				+ "/img/\",\"amount\":1}");
		// The proxy now sends the app's requests to the init server instead of the API server.
		AppStart.pointProxyAt(init.getAddress().getPort());
		try {
			BellaNiaActivity main = (BellaNiaActivity) AppStart.launch().get();
			assertTrue(AppStart.idleUntil(adapterSet(main)));
			assertEquals(1, main.getAdapter().getCount());
			assertFalse(main.getAdapter().isMarkedNew(0));
			// The unreadable date is also stored as not new.
			assertFalse(prefs().getBoolean("isNewEffect9", true));
		} finally {
			effects.stop(0);
			init.stop(0);
		}
	}

	@Test
	public void effectsTaskWaitsForEachListImageAndKeepsItInAFile() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		// Run directly with the app's API and image URLs; with these arguments it must return
		// three items.
		final AsyncTask<Object, Integer, ArrayList<HashMap<String, Object>>> task = new LoadEffectsTask(main)
				.execute(0, 3, main.appState.getApiUrl(), main.appState.getApiImgUrl());
		try {
			Screens.await(new Callable<Boolean>() {
				public Boolean call() {
					return task.getStatus() == AsyncTask.Status.FINISHED;
				}
			});
		} finally {
			// Cancelled in finally so that a timeout in await does not leave the task running.
			task.cancel(true);
		}
		ArrayList<HashMap<String, Object>> items = task.get();
		assertEquals(3, items.size());
		for (int i = 0; i < 3; i++) {
			File image = (File) items.get(i).get("imgFile");
			assertEquals((i + 1) + ".png", image.getName());
			// Each list image is kept as its id plus .png and decodes 120 pixels wide.
			assertEquals(120, BitmapFactory.decodeFile(image.getPath()).getWidth());
			// the file was closed once written
			for (File open : new File("/proc/self/fd").listFiles()) {
				assertFalse(image.getCanonicalPath().equals(open.getCanonicalPath()));
			}
		}
	}

	@Test
	public void unreadableInitAnswerShowsTheFetchErrorAndOkFinishes() throws Exception {
		// The init answer is not valid JSON, which must lead to the fetch-URLs error dialog.
		HttpServer broken = Screens.answering(200, "{broken");
		AppStart.pointProxyAt(broken.getAddress().getPort());
		try {
			BellaNiaActivity main = (BellaNiaActivity) AppStart.launch().get();
			AlertDialog dialog = Screens.dialog();
			assertEquals(app.getString(R.string.app_err_fetch_urls), shadowOf(dialog).getMessage());
			// the start's own progress reached the overlay before the error
			assertEquals(app.getString(R.string.loading) + " 14%", Screens.text(main, R.id.TextView01));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppStart.idleUntil(finishing(main));
			assertTrue(main.isFinishing());
		} finally {
			broken.stop(0);
		}
	}

	@Test
	public void noConnectionDialogCancelFinishes() throws Exception {
		// With the device reported offline, the launch shows the no-internet dialog, whose
		// negative button finishes the main screen.
		Screens.online(false);
		BellaNiaActivity main = (BellaNiaActivity) AppStart.launch().get();
		AlertDialog dialog = Screens.dialog();
		assertEquals(app.getString(R.string.app_err_no_internet), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppStart.idleUntil(finishing(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void noConnectionDialogOkOpensWirelessSettingsAndLoadsOnceBackOnline() throws Exception {
		Screens.online(false);
		ActivityController<? extends android.app.Activity> controller = AppStart.launch();
		final BellaNiaActivity main = (BellaNiaActivity) controller.get();
		// OK opens the wireless settings; after a pause, a return online and a resume, the screen
		// loads all 8 effects and stays open.
		Screens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
		controller.pause();
		Screens.online(true);
		controller.resume();
		assertTrue(AppStart.idleUntil(adapterSet(main)));
		assertEquals(8, main.getAdapter().getCount());
		assertFalse(main.isFinishing());
	}

	/**
	 * Condition for idleUntil: the grid's adapter has been set.
	 */
	private static Callable<Boolean> adapterSet(final BellaNiaActivity main) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return main.getAdapter() != null;
			}
		};
	}

	private static Callable<Boolean> finishing(final BellaNiaActivity main) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		};
	}

	private SharedPreferences prefs() {
		// The same default shared preferences in which the app stores its isNewEffect flags.
		return PreferenceManager.getDefaultSharedPreferences(app);
	}
}
