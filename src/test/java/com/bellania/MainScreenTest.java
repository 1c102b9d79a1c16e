package com.bellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.fedorvlasov.lazylist.LazyAdapter;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J1: the main screen, started from the launcher activity against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Context app;

	@Before
	public void startApi() throws Exception {
		AppStart.startApi();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void gridShowsTheApiEffectsNewestFirstWithTheirNewMarks() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		assertEquals("Effects [8]", Screens.text(main, R.id.infoTxt));
		LazyAdapter adapter = main.getAdapter();
		assertEquals(8, adapter.getCount());
		for (int i = 0; i < 8; i++) {
			// the catalogue's effects 1 to 8 are 1, 3, 6, 15, 30, 45, 60 and 90 days old
			assertTrue((String) adapter.getItem(i), ((String) adapter.getItem(i)).endsWith("/img/list/" + (i + 1) + ".png"));
			assertEquals(i < 3, adapter.isMarkedNew(i));
		}
		assertTrue(prefs().getBoolean("isNewEffect1", false));
		assertEquals("0", Screens.text(main, R.id.favoritesCount));
		assertEquals(View.GONE, main.fProgress.getVisibility());
	}

	@Test
	public void storedNewFlagsHoldUntilTenDaysHavePassed() throws Exception {
		prefs().edit().putBoolean("isNewEffect1", false).putBoolean("isNewEffect4", true).commit();
		LazyAdapter adapter = Screens.main().get().getAdapter();
		assertFalse(adapter.isMarkedNew(0));
		assertTrue(adapter.isMarkedNew(1));
		assertFalse(adapter.isMarkedNew(3));
		assertFalse(prefs().getBoolean("isNewEffect4", true));
	}

	@Test
	public void unreadableInitAnswerShowsTheFetchErrorAndOkFinishes() throws Exception {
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
		connectivity().setActiveNetworkInfo(null);
		BellaNiaActivity main = (BellaNiaActivity) AppStart.launch().get();
		AlertDialog dialog = Screens.dialog();
		assertEquals(app.getString(R.string.app_err_no_internet), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppStart.idleUntil(finishing(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void noConnectionDialogOkOpensWirelessSettingsAndLoadsOnceBackOnline() throws Exception {
		connectivity().setActiveNetworkInfo(null);
		ActivityController<? extends android.app.Activity> controller = AppStart.launch();
		final BellaNiaActivity main = (BellaNiaActivity) controller.get();
		Screens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
		controller.pause();
		connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		controller.resume();
		assertTrue(AppStart.idleUntil(adapterSet(main)));
		assertEquals(8, main.getAdapter().getCount());
		assertFalse(main.isFinishing());
	}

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
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private org.robolectric.shadows.ShadowConnectivityManager connectivity() {
		return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
	}
}
