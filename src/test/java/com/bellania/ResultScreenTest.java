/*
 * Drives the result screen and the recommended-apps screens through Robolectric. Each test reaches
 * the result screen the way a user would, via the Screens helpers: main screen, first effect,
 * gallery photo, crop, result. The tests then check the processed photo, sharing, saving, the
 * recommended block and the full recommended list. Every test gets a fresh DeviceMedia in
 * device(), so the gallery photo it picks is its own. Pixel checks go through assertColour, since
 * the photos pass through JPEG and so never match exactly.
 */
package com.bellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellania.utils.RecommendedForYou;
import com.fedorvlasov.lazylist.LazyAdapter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.metalev.multitouch.photosortr.PhotoSortrView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** The result screen and the recommended apps, reached through an effect and a finished crop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ResultScreenTest {
	/**
	 * Names in the order the recommended screen lists them; the loop in
	 * recommendedScreenListsEveryAppAndOpensItsMarketLink relies on that order.
	 */
	private static final List<String> APPS = Arrays.asList("Paint Studio", "Quick Notes", "Weather Now");
	/**
	 * Index-aligned with APPS, so the position of a shown name also picks its market link.
	 */
	private static final List<String> LINKS = Arrays.asList("market://details?id=org.example.paint",
			"market://details?id=org.example.notes", "market://details?id=org.example.weather");
	private Context app;
	private DeviceMedia media;

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		media = DeviceMedia.install();
	}

	@Test
	public void resultScreenShowsThePhotoWithTheEffectSharesSavesAndRecommendsAnApp() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		final EffectResultActivity result = Screens.result(main, media).get();
		Screens.awaitResult(result);
		assertEquals("Sepia Memories", Screens.text(result, R.id.infoTxt));
		assertTrue(((ViewGroup) result.findViewById(R.id.linear_layout)).getChildAt(0) instanceof PhotoSortrView);
		// the photo's colour (200, 100, 50) in sepia is (164, 144, 104)
		assertColour(164, 144, 104, result.getResultBitmap().getPixel(128, 96));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// Opening a result clears the first effect's "new" state in both places it is kept, and
		// sets rateFlag, which arms the rate prompt on back.
		assertFalse(preferences.getBoolean("isNewEffect1", true));
		assertFalse(LazyAdapter.isNew.get(0));
		assertTrue(preferences.getBoolean("rateFlag", false));

		result.findViewById(R.id.shareButton).performClick();
		// Screens.next consumes the started intent, so the later Screens.next on this activity
		// sees the recommended-app link rather than this chooser again.
		Intent chooser = Screens.next(result).intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Bitmap shared = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertColour(164, 144, 104, shared.getPixel(128, 96));

		// The directory may not exist yet, and File.list returns null for a missing one, hence the
		// exists check.
		File gallery = new File("/sdcard/BellaNia/");
		List<String> before = gallery.exists() ? Arrays.asList(gallery.list()) : new ArrayList<String>();
		result.findViewById(R.id.saveButton).performClick();
		assertEquals(app.getString(R.string.savedInGallery), ShadowToast.getTextOfLatestToast());
		List<String> after = new ArrayList<String>(Arrays.asList(gallery.list()));
		// Removing the names that were there before leaves only the file this save wrote, even if
		// the gallery already held others.
		after.removeAll(before);
		assertEquals(1, after.size());
		File saved = new File(gallery, after.get(0));
		try {
			assertColour(164, 144, 104, BitmapFactory.decodeFile(saved.getPath()).getPixel(128, 96));
			// the gallery learns of it through the media scanner
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
		} finally {
			saved.delete();
			// File.delete removes a directory only when it is empty, so a gallery that held
			// earlier files is left in place.
			gallery.delete();
		}

		// The recommended block fills after the result shows, so the test polls until its name is
		// non-empty.
		Screens.await(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.text(result, R.id.recommendedTxt).length() > 0;
			}
		});
		// indexOf gives -1 for a name outside APPS; otherwise it gives the index that selects the
		// expected link below.
		int shown = APPS.indexOf(Screens.text(result, R.id.recommendedTxt));
		assertTrue(shown >= 0);
		assertLogo((ImageView) result.findViewById(R.id.recommendedImage));
		assertEquals(View.VISIBLE, result.findViewById(R.id.test_view_free).getVisibility());
		result.findViewById(R.id.recommended).performClick();
		assertEquals(LINKS.get(shown), Screens.next(result).intent.getDataString());
	}

	@Test
	public void failedUploadLeavesTheScreenUp() throws Exception {
		// Every request to this local server gets 503, so the upload fails.
		HttpServer busy = Screens.answering(503, "busy");
		try {
			BellaNiaActivity main = Screens.main().get();
			// The app is pointed at the busy server before the result screen starts, so that
			// screen's upload is the one that fails.
			main.appState.setApiUrl("http://" + busy.getAddress().getHostString() + ":" + busy.getAddress().getPort());
			EffectResultActivity result = Screens.result(main, media).get();
			Screens.awaitResult(result);
			assertFalse(result.isFinishing());
			assertFalse(result.progress.isShowing());
		} finally {
			busy.stop(0);
		}
	}

	@Test
	public void offlineResultScreenUploadsOnceBackFromWirelessSettings() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		EffectActivity effect = Screens.cropped(main, media);
		// With no active network set before the result screen starts, the screen shows the
		// no-internet dialog instead of uploading.
		Screens.online(false);
		ActivityController<EffectResultActivity> screen = Screens.start(effect, EffectResultActivity.class);
		EffectResultActivity result = screen.get();
		AlertDialog dialog = result.alertDialog;
		assertEquals(app.getString(R.string.app_err_no_internet), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click work is posted to the main looper; idling it lets the settings intent
		// be started before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(result).getNextStartedActivity().getAction());
		// Going offline to online across pause and resume, as on return from settings, triggers
		// the upload that awaitResult then waits for.
		screen.pause();
		Screens.online(true);
		screen.resume();
		Screens.awaitResult(result);
		assertColour(164, 144, 104, result.getResultBitmap().getPixel(128, 96));
		assertFalse(result.isFinishing());
	}

	@Test
	public void withoutRecommendedAppsTheBlockIsHiddenAndThePhotoTakesItsPlace() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		main.appState.setRecommendedForYou(new ArrayList<RecommendedForYou>());
		EffectResultActivity result = Screens.result(main, media).get();
		Screens.awaitResult(result);
		assertEquals(View.GONE, result.findViewById(R.id.recommendedLayout).getVisibility());
		ViewGroup shown = (ViewGroup) result.findViewById(R.id.linear_layout);
		// With the block hidden, the photo view reserves no height for it.
		assertEquals(0, ((PhotoSortrView) shown.getChildAt(0)).RECOMMENDED_HEIGHT_RESULT_SCREEN);
		// the list of all of them stays empty
		result.findViewById(R.id.test_recommended_link).performClick();
		RecommendedActivity recommended = Screens.open(result, RecommendedActivity.class);
		// Waiting for every earlier task to finish means a zero child count proves the list is
		// empty, not just still loading.
		Screens.awaitEarlierTasks();
		assertEquals(0, ((ViewGroup) recommended.findViewById(R.id.recommendedXmlLayout)).getChildCount());
		assertFalse(recommended.isFinishing());
	}

	@Test
	public void recommendedNameFollowsTheLanguageWithEnglishForOthers() {
		// Each name is written as its language code, so the returned string shows which slot was
		// picked.
		RecommendedForYou recommended = new RecommendedForYou("logo.png", "market://x", "en", "ru", "de", "es", "fr",
				"it", "pt");
		assertEquals("ru", recommended.getNameAccordingToLocale(new Locale("ru")));
		// A country does not matter: pt_BR uses the pt name.
		assertEquals("pt", recommended.getNameAccordingToLocale(new Locale("pt", "BR")));
		// Japanese has no slot, so the English name is used.
		assertEquals("en", recommended.getNameAccordingToLocale(Locale.JAPANESE));
	}

	@Test
	public void recommendedScreenListsEveryAppAndOpensItsMarketLink() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		EffectResultActivity result = Screens.result(main, media).get();
		Screens.awaitResult(result);
		result.findViewById(R.id.test_recommended_link).performClick();
		final RecommendedActivity recommended = Screens.open(result, RecommendedActivity.class);
		final ViewGroup list = (ViewGroup) recommended.findViewById(R.id.recommendedXmlLayout);
		Screens.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 3;
			}
		});
		for (int i = 0; i < 3; i++) {
			assertEquals(APPS.get(i), ((TextView) list.getChildAt(i).findViewById(R.id.recommendedTxt)).getText());
			assertLogo((ImageView) list.getChildAt(i).findViewById(R.id.recommendedImage));
		}
		// progress was shown while the three apps loaded, and is gone
		ShadowProgressDialog progress = shadowOf(recommended.progress);
		// The last progress message read 66%, which is two of three apps in whole per cent (2 *
		// 100 / 3 = 66).
		assertEquals(app.getString(R.string.loading) + " 66%", progress.getMessage().toString());
		assertFalse(recommended.progress.isShowing());
		list.getChildAt(1).performClick();
		assertEquals(LINKS.get(1), Screens.next(recommended).intent.getDataString());
	}

	private static void assertLogo(final ImageView logo) {
		assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
	}

	/**
	 * Each channel may be off by up to 8, since the photo has been through JPEG; a pixel of (170,
	 * 140, 100) against (164, 144, 104) differs by 6, 4 and 4 and passes. The found string names
	 * the actual channels on failure.
	 */
	private static void assertColour(final int red, final int green, final int blue, final int pixel) {
		String found = Color.red(pixel) + "," + Color.green(pixel) + "," + Color.blue(pixel);
		assertTrue(found, Math.abs(Color.red(pixel) - red) <= 8 && Math.abs(Color.green(pixel) - green) <= 8
				&& Math.abs(Color.blue(pixel) - blue) <= 8);
	}
}
