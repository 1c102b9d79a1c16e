/*
 * Exercises, from a started app, the Settings language choice, the rate prompt on back, the Logger
 * service and its log file, and the ad views. The language tests open Settings from each screen's
 * options menu through chooseLanguage, then check the app locale and the names of recommended
 * apps. The log tests collect the service intents the app started and pass them to a Logger built
 * by Robolectric through handTo, then read the log file directly. The ad test checks that every
 * screen holds one AdView whose context is the shared AdMobActivity, and that destroying the
 * screen empties its holder.
 */
package com.bellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellania.utils.AdMobActivity;
import com.bellania.utils.Logger;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Settings, the rate prompt, the log file and the ads, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsRateLogAdsTest {
	/**
	 * Item id that every screen's options menu must carry for Settings; chooseLanguage checks its
	 * title before clicking it.
	 */
	private static final int MENU_SETTINGS = 101;
	private Context app;
	private DeviceMedia media;

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		media = DeviceMedia.install();
	}

	@Test
	public void settingsFromEachScreensMenuSetTheLanguageThatRecommendedNamesFollow() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		// Position 2 of the language list is Russian and position 3 is German, as the assertions
		// below show.
		chooseLanguage(main, 2);
		assertEquals("ru", prefs().getString("lang", null));
		assertEquals("ru", ((BellaNiaApp) app).getLocale().getLanguage());
		// Choosing from the effect screen's menu shows that Settings is reachable there too, not
		// only from the main screen.
		chooseLanguage(Screens.tapEffect(main, main.mGrid, 1), 3);
		assertEquals("de", ((BellaNiaApp) app).getLocale().getLanguage());

		final EffectResultActivity result = Screens.result(main, media).get();
		Screens.awaitResult(result);
		Screens.await(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.text(result, R.id.recommendedTxt).length() > 0;
			}
		});
		List<String> german = Arrays.asList("Malstudio", "Schnelle Notizen", "Wetter jetzt");
		// Which app is shown is not fixed, so the test only checks that the name is one of the
		// German ones.
		assertTrue(german.contains(Screens.text(result, R.id.recommendedTxt)));
		// "def" follows the device, whose language is English
		chooseLanguage(result, 0);
		assertEquals("en", ((BellaNiaApp) app).getLocale().getLanguage());
		result.findViewById(R.id.test_recommended_link).performClick();
		RecommendedActivity recommended = Screens.open(result, RecommendedActivity.class);
		final ViewGroup list = (ViewGroup) recommended.findViewById(R.id.recommendedXmlLayout);
		Screens.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 3;
			}
		});
		// After returning to English, the full list shows the English name of the first app.
		assertEquals("Paint Studio", ((TextView) list.getChildAt(0).findViewById(R.id.recommendedTxt)).getText());
	}

	@Test
	public void backOnTheMainScreenAsksToRateOnceAfterAResult() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		// Before any result has been shown, back asks nothing and only moves the task behind
		// others.
		main.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(main).isTaskMovedToBack());

		Screens.awaitResult(Screens.result(main, media).get());
		// After a result, tapping the header brings up the rate prompt, which Screens.dialog waits
		// for.
		main.findViewById(R.id.headerLayout).performClick();
		AlertDialog rate = Screens.dialog();
		assertEquals(app.getString(R.string.app_needs_rate), shadowOf(rate).getMessage());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.bellania", Screens.next(main).intent.getDataString());
		// Rating sets ratedFlag, which keeps the prompt from returning on the next back.
		assertTrue(prefs().getBoolean("ratedFlag", false));
		ShadowAlertDialog.reset();
		main.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateCancelMovesTheTaskBackAndIsNotAskedAgain() throws Exception {
		// Setting rateFlag directly arms the prompt without going through a result screen.
		prefs().edit().putBoolean("rateFlag", true).commit();
		BellaNiaActivity main = Screens.main().get();
		main.onBackPressed();
		Screens.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertTrue(prefs().getBoolean("ratedFlag", false));
		// Cancel starts nothing, yet still records ratedFlag, so the prompt is not asked again.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void loggerServiceWritesEachCallToLogcatAndTheLogFile() throws Exception {
		// Starting the app sends the log intent for the main screen's creation, which the first
		// handTo delivers.
		Screens.main();
		ServiceController<Logger> logger = Robolectric.buildService(Logger.class).create();
		handTo(logger);
		// File entries take the form ]level: <tag>: message and end with \n\r.
		assertTrue(logFile(), logFile().contains("]debug: <BellaNiaActivity>: created BellaNiaActivity\n\r"));
		Logger.error(app, "Test", "disk failed", new IOException("disk full"));
		handTo(logger);
		String log = logFile();
		assertTrue(log, log.contains("]error: <Test>: disk failed\n\rjava.io.IOException: disk full"));
		// The exception was created in this test, so its stack trace names this class.
		assertTrue(log, log.contains("at com.bellania.SettingsRateLogAdsTest"));
		ShadowLog.LogItem last = ShadowLog.getLogsForTag("BellaNia").get(ShadowLog.getLogsForTag("BellaNia").size() - 1);
		// Logcat uses the tag BellaNia with the caller's tag in front of the message.
		assertEquals("Test>> disk failed", last.msg);
		assertEquals("disk full", last.throwable.getMessage());
	}

	@Test
	public void logFileIsRenamedToTheOldOnePast500KiB() throws Exception {
		FileOutputStream full = new FileOutputStream(new File(app.getFilesDir(), "loona_pix_log.txt"));
		// 501 KiB is over the 500 KiB limit, so the next write moves this file aside first.
		full.write(new byte[501 * 1024]);
		full.close();
		ServiceController<Logger> logger = Robolectric.buildService(Logger.class).create();
		Logger.info(app, "Test", "fresh");
		handTo(logger);
		// The old file keeps every byte of the full one, and the fresh file holds only the new
		// entry with none of the zero bytes.
		assertEquals(501 * 1024, new File(app.getFilesDir(), "loona_pix_log_old.txt").length());
		assertTrue(logFile().endsWith("]info: <Test>: fresh\n\r"));
		assertFalse(logFile().contains("\0"));
	}

	@Test
	public void eachScreenHoldsOneAdOnTheAdMobActivityAndReleasesItWhenLeft() throws Exception {
		// Clearing the shared activity makes the first main screen create it, and the second main
		// screen must then reuse that same instance.
		AdMobActivity.AdMobMemoryLeakWorkAroundActivity = null;
		BellaNiaActivity main = Screens.main().get();
		Activity adMob = AdMobActivity.AdMobMemoryLeakWorkAroundActivity;
		assertTrue(adMob instanceof AdMobActivity);
		assertOneAd(main, R.id.adView);
		Screens.main();
		assertEquals(adMob, AdMobActivity.AdMobMemoryLeakWorkAroundActivity);

		main.findViewById(R.id.favoritesLayout).performClick();
		assertReleasedOnLeaving(Screens.start(main, FavoritesActivity.class), R.id.adView);
		main.mGrid.performItemClick(main.mGrid.getChildAt(0), 0, 0);
		assertReleasedOnLeaving(Screens.start(main, EffectActivity.class), R.id.adView2);
		ActivityController<EffectResultActivity> result = Screens.result(main, media);
		Screens.awaitResult(result.get());
		assertReleasedOnLeaving(result, R.id.adView3);
	}

	private static void assertReleasedOnLeaving(final ActivityController<? extends Activity> screen, final int holder) {
		ViewGroup ads = assertOneAd(screen.get(), holder);
		// The full pause, stop and destroy sequence runs the screen's teardown, after which its ad
		// holder must be empty.
		screen.pause().stop().destroy();
		assertEquals(0, ads.getChildCount());
	}

	private static ViewGroup assertOneAd(final Activity screen, final int holder) {
		ViewGroup ads = (ViewGroup) screen.findViewById(holder);
		assertEquals(1, ads.getChildCount());
		AdView ad = (AdView) ads.getChildAt(0);
		// The ad is built on the shared AdMobActivity, not on the screen that shows it.
		assertEquals(AdMobActivity.AdMobMemoryLeakWorkAroundActivity, ad.getContext());
		return ads;
	}

	/** Opens Settings from the screen's options menu and picks a language from its list. */
	private void chooseLanguage(final Activity screen, final int language) throws Exception {
		assertEquals(app.getString(R.string.settings),
				shadowOf(screen).getOptionsMenu().findItem(MENU_SETTINGS).getTitle().toString());
		shadowOf(screen).clickMenuItem(MENU_SETTINGS);
		ActivityController<Settings> settings = Screens.start(screen, Settings.class);
		// Cleared first so Screens.dialog finds the language list rather than an older dialog.
		ShadowAlertDialog.reset();
		// Item 0 of the Settings list opens the language dialog.
		shadowOf(settings.get().getListView()).performItemClick(0);
		shadowOf(Screens.dialog()).clickOnItem(language);
		// The choice's work is posted to the main looper, and idling it applies the locale before
		// the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
		settings.pause().stop().destroy();
	}

	/** Hands the log intents that the app started to the Logger service, as Android would. */
	private void handTo(final ServiceController<Logger> logger) throws Exception {
		Intent intent;
		int id = 0;
		// Drains every service start the app recorded, in order, until none remain.
		while ((intent = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
			// Each intent must resolve to a declared service, as Android would require.
			assertNotNull(app.getPackageManager().resolveService(intent, 0));
			// Start ids rise from 1, one per command, as Android numbers them.
			logger.withIntent(intent).startCommand(0, ++id);
		}
		// the service works through them on its own thread
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	private String logFile() throws Exception {
		// Reads the current log file, not the renamed old one, as UTF-8 text.
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "loona_pix_log.txt").toPath()),
				StandardCharsets.UTF_8);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}
}
