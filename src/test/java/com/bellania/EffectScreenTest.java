/*
 * Drives the effect screen with Robolectric: each test opens the main screen through Screens, taps
 * a grid cell to get an EffectActivity, then checks titles, preview sizes, favourites, the photo
 * chooser with its camera, gallery and crop intents, and the result passed back to the main
 * screen. DeviceMedia is installed before each test as the media store. The remembered-photo list
 * is read and written as lastSelected.xml in the app's LastSelected external files folder, the
 * same file the screen keeps.
 */
package com.bellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bellania.utils.FavoriteManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The effect screen, favourites and photo choosing, from a tap on the main screen's grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EffectScreenTest {
	private Context app;
	/**
	 * Media store provider installed before each test; galleryPhoto and the camera flow add files
	 * to it.
	 */
	private DeviceMedia media;

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		// Installed before any screen opens, so the app's media queries, inserts and file opens
		// reach this provider.
		media = DeviceMedia.install();
	}

	@Test
	public void effectScreenShowsTheTappedEffectWalksTheListAndShowsRememberedPhotos() throws Exception {
		// Written oldest first, so newer.jpg (600x800) is expected in the first strip slot and
		// older.jpg (800x600) in the second.
		remember(Screens.galleryPhoto(media, "older.jpg", 800, 600),
				Screens.galleryPhoto(media, "newer.jpg", 600, 800));
		BellaNiaActivity main = Screens.main().get();
		// Cell 1 of the grid opens Silver Screen, whose preview decodes at 300x400.
		EffectActivity effect = Screens.tapEffect(main, main.mGrid, 1);
		assertEquals("Silver Screen", Screens.text(effect, R.id.infoTxt));
		assertPreview(effect, 300, 400);
		// the strip, newest first, decoded at half size
		assertEquals(View.VISIBLE, effect.findViewById(R.id.lastSelectedWrapper).getVisibility());
		// 600 wide halved gives 300 for newer.jpg, and 800 halved gives 400 for older.jpg.
		assertEquals(300, stripPhoto(effect, R.id.lastSelectedPhoto1).getWidth());
		assertEquals(400, stripPhoto(effect, R.id.lastSelectedPhoto2).getWidth());
		// With only two photos remembered, the third slot is invisible.
		assertEquals(View.INVISIBLE, effect.findViewById(R.id.lastSelectedPhoto3).getVisibility());

		// The arrows share the preview's parent: child 0 acts as the left arrow and child 2 as the
		// right one.
		ViewGroup arrows = (ViewGroup) effect.findViewById(R.id.effectPreview).getParent();
		arrows.getChildAt(2).performClick();
		// Right from Silver Screen lands on Negative; awaitPreview waits until its 400x400 preview
		// has loaded before the checks.
		Screens.awaitPreview(effect);
		assertEquals("Negative", Screens.text(effect, R.id.infoTxt));
		assertPreview(effect, 400, 400);
		// Two steps left from Negative pass Silver Screen and reach Sepia Memories, the first
		// effect, with a 400x300 preview.
		arrows.getChildAt(0).performClick();
		arrows.getChildAt(0).performClick();
		Screens.awaitPreview(effect);
		assertEquals("Sepia Memories", Screens.text(effect, R.id.infoTxt));
		assertPreview(effect, 400, 300);
		// nothing lies left of the first effect
		arrows.getChildAt(0).performClick();
		assertEquals("Sepia Memories", Screens.text(effect, R.id.infoTxt));
	}

	@Test
	public void previewSentWithoutALengthIsShown() throws Exception {
		byte[] photo = Files.readAllBytes(Screens.jpeg(new File(app.getCacheDir(), "p.jpg"), 300, 200).toPath());
		// The server answers 200 with the JPEG's bytes, and the true flag selects the mode the
		// test name describes, a body sent without a length.
		HttpServer chunked = Screens.answering(200, photo, true);
		try {
			BellaNiaActivity main = Screens.main().get();
			// Effect 0's preview URL is pointed at this server before the tap, so the effect
			// screen fetches the 300x200 JPEG from it.
			main.appState.effects.get(0).put("previewUrl",
					"http://" + chunked.getAddress().getHostString() + ":" + chunked.getAddress().getPort() + "/p.jpg");
			assertPreview(Screens.tapEffect(main, main.mGrid, 0), 300, 200);
		} finally {
			// Stopped with no delay, also when an assertion fails, so the port does not stay bound
			// for later tests.
			chunked.stop(0);
		}
	}

	@Test
	public void favouritesFollowTheCheckboxAndItsRowAndOpenInFavouritesMode() throws Exception {
		ActivityController<BellaNiaActivity> mainScreen = Screens.main();
		BellaNiaActivity main = mainScreen.get();
		// Cell 0 is Sepia Memories; its favourites button adds it, and the toast confirms the add.
		EffectActivity effect = Screens.tapEffect(main, main.mGrid, 0);
		effect.findViewById(R.id.favoritesButton).performClick();
		assertEquals(app.getString(R.string.addedToFavorites), ShadowToast.getTextOfLatestToast());
		// Two steps right reach Negative, which is not yet a favourite, so its box starts
		// unchecked; clicking the row view checks the same box and adds Negative.
		effect.showRightImage(null);
		effect.showRightImage(null);
		assertFalse(favouriteBox(effect).isChecked());
		effect.findViewById(R.id.effect_screen_checkbox).performClick();
		assertTrue(favouriteBox(effect).isChecked());
		effect.finish();
		// After the main screen is stopped, restarted and resumed, its count reads 2: Sepia
		// Memories and Negative.
		mainScreen.pause().stop().restart().resume();
		assertEquals("2", Screens.text(main, R.id.favoritesCount));

		main.findViewById(R.id.favoritesLayout).performClick();
		// The click starts FavoritesActivity, and Screens.start builds it from that started
		// intent.
		ActivityController<FavoritesActivity> favouritesScreen = Screens.start(main, FavoritesActivity.class);
		final FavoritesActivity favourites = favouritesScreen.get();
		assertEquals("Favorites (2)", Screens.text(favourites, R.id.infoTxt));
		assertEquals(View.GONE, favourites.findViewById(R.id.favorites_no_effects).getVisibility());
		// The favourites grid fills after the screen starts, so the test waits for both cells
		// before tapping one.
		Screens.await(new Callable<Boolean>() {
			public Boolean call() {
				return favourites.mGrid.getChildCount() == 2;
			}
		});
		// In favourites mode cell 0 is Sepia Memories, already checked.
		EffectActivity favourite = Screens.tapEffect(favourites, favourites.mGrid, 0);
		assertEquals("Sepia Memories", Screens.text(favourite, R.id.infoTxt));
		assertTrue(favouriteBox(favourite).isChecked());
		// the arrows walk the favourites: Negative follows, where the grid has Silver Screen
		favourite.showRightImage(null);
		assertEquals("Negative", Screens.text(favourite, R.id.infoTxt));
		// Clicking the row on Negative removes it, and the toast confirms; stepping left and
		// clicking Sepia Memories' box removes the second one.
		favourite.findViewById(R.id.effect_screen_checkbox).performClick();
		assertEquals(app.getString(R.string.removedFromFavorites), ShadowToast.getTextOfLatestToast());
		favourite.showLeftImage(null);
		favouriteBox(favourite).performClick();
		favourite.finish();
		// After the restart the title reads 0 and the empty-favourites message is visible.
		favouritesScreen.pause().stop().restart().resume();
		assertEquals("Favorites (0)", Screens.text(favourites, R.id.infoTxt));
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.favorites_no_effects).getVisibility());
	}

	@Test
	public void galleryPickIsCroppedToTheWindowOpensTheResultAndIsRemembered() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		final EffectActivity effect = Screens.tapEffect(main, main.mGrid, 0);
		AlertDialog chooser = Screens.choosePhoto(effect);
		ListAdapter rows = chooser.getListView().getAdapter();
		// The chooser offers three rows, camera, gallery and cancel, each checked through the row
		// view the adapter builds for its label and icon.
		assertEquals(3, rows.getCount());
		int[] labels = { R.string.choosePhotoCamera, R.string.choosePhotoGallery, R.string.choosePhotoCancel };
		int[] icons = { R.drawable.menu_camera, R.drawable.menu_gallery, R.drawable.menu_cancel };
		for (int i = 0; i < 3; i++) {
			View row = rows.getView(i, null, chooser.getListView());
			assertEquals(app.getString(labels[i]), ((TextView) row.findViewById(R.id.label)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		}
		shadowOf(chooser).clickOnItem(1);
		ShadowActivity.IntentForResult pick = Screens.next(effect);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		Uri photo = Screens.galleryPhoto(media, "photo.jpg", 800, 600);
		// The picked photo's URI comes back as the result's data, the way a gallery app returns
		// it.
		shadowOf(effect).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

		// the window is 400x300, so the crop is 256x192
		ShadowActivity.IntentForResult crop = assertCrop(effect, photo, 256, 192);
		// Both window sides are scaled by the same 0.64 (400 to 256, 300 to 192); finishing the
		// crop must start EffectResultActivity with a bitmap of that size and the effect's data.
		Screens.finishCrop(effect, crop);
		ShadowActivity.IntentForResult result = Screens.next(effect);
		assertEquals(EffectResultActivity.class.getName(), result.intent.getComponent().getClassName());
		Bitmap cropped = result.intent.getParcelableExtra("selectedBitmap");
		assertEquals(256, cropped.getWidth());
		assertEquals(192, cropped.getHeight());
		assertEquals("Sepia Memories", ((HashMap<?, ?>) result.intent.getSerializableExtra("itemData")).get("name"));
		// After the result, lastSelected.xml holds this photo's URI as its only entry.
		assertEquals(Arrays.asList(photo.toString()), remembered());

		// The strip slot becomes visible once the photo has loaded; tapping it must send the same
		// photo straight to a crop of the same size.
		Screens.await(new Callable<Boolean>() {
			public Boolean call() {
				return effect.findViewById(R.id.lastSelectedPhoto1).getVisibility() == View.VISIBLE;
			}
		});
		effect.findViewById(R.id.lastSelectedPhoto1).performClick();
		assertCrop(effect, photo, 256, 192);
	}

	@Test
	public void cameraShotGoesThroughTheMediaStoreToTheCrop() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		final EffectActivity effect = Screens.tapEffect(main, main.mGrid, 1);
		// Row 0 is the camera; the shot is written as a 1200x900 JPEG to the EXTRA_OUTPUT path,
		// and the result comes back RESULT_OK with no data intent.
		shadowOf(Screens.choosePhoto(effect)).clickOnItem(0);
		ShadowActivity.IntentForResult camera = Screens.next(effect);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Screens.jpeg(shot, 1200, 900);
		shadowOf(effect).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The crop request appears only after the app has handled the shot, so the test waits for
		// it.
		Screens.await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(effect).peekNextStartedActivityForResult() != null;
			}
		});
		// the window is 300x400, so the crop is 192x256, of the shot as the media store keeps it
		ShadowActivity.IntentForResult crop = Screens.next(effect);
		assertEquals(192, crop.intent.getIntExtra("outputX", 0));
		assertEquals(256, crop.intent.getIntExtra("outputY", 0));
		// The shot entered the media store as its first file, id 1, and the crop reads it from
		// there.
		Uri stored = crop.intent.getData();
		assertEquals("content://media/external/images/media/1", stored.toString());
		Bitmap kept = BitmapFactory.decodeFile(effect.getRealPathFromURI(stored));
		// The stored copy is 600x450, half of the 1200x900 shot, and the original shot file no
		// longer exists.
		assertEquals(600, kept.getWidth());
		assertEquals(450, kept.getHeight());
		assertFalse(shot.exists());
	}

	@Test
	public void cropWithoutDataEndsTheScreenAndTheMainScreenShowsTheBadCropMessage() throws Exception {
		final BellaNiaActivity main = Screens.main().get();
		EffectActivity effect = Screens.tapEffect(main, main.mGrid, 0);
		shadowOf(Screens.choosePhoto(effect)).clickOnItem(1);
		ShadowActivity.IntentForResult pick = Screens.next(effect);
		shadowOf(effect).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Screens.galleryPhoto(media, "photo.jpg", 800, 600)));
		// The crop returns RESULT_OK but no data intent, which must end the effect screen with
		// RESULT_TERMINATE_BAD_CROP.
		shadowOf(effect).receiveResult(Screens.next(effect).intent, Activity.RESULT_OK, null);
		assertEquals(BellaNiaApp.RESULT_TERMINATE_BAD_CROP, shadowOf(effect).getResultCode());
		// That result goes to the main screen, whose bad-crop message finishes it on OK once the
		// main looper runs.
		Screens.returnResult(effect, main, effect.getIntent());
		AlertDialog message = Screens.dialog();
		assertEquals(app.getString(R.string.app_err_bad_crop), shadowOf(message).getMessage());
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void rememberedPhotosKeepTheThreeNewestWithoutRepeatsAndDropMissingOnes() throws Exception {
		BellaNiaActivity main = Screens.main().get();
		EffectActivity effect = Screens.tapEffect(main, main.mGrid, 0);
		List<Uri> photos = new ArrayList<Uri>();
		// Four photos saved in turn: only the three newest, photos 2 to 4, are kept, oldest first.
		for (int i = 1; i <= 4; i++) {
			photos.add(Screens.galleryPhoto(media, i + ".jpg", 40, 30));
			effect.mImageCaptureUri = photos.get(i - 1);
			effect.saveLastSelected();
		}
		assertEquals(names(photos.get(1), photos.get(2), photos.get(3)), remembered());
		// Saving photo 3 again leaves the list as it was; a repeat is neither added twice nor
		// moved.
		effect.mImageCaptureUri = photos.get(2);
		effect.saveLastSelected();
		assertEquals(names(photos.get(1), photos.get(2), photos.get(3)), remembered());
		// After photo 3's file is deleted, saving photo 1 drops it as missing and appends 1,
		// giving 2, 4, 1.
		new File(effect.getRealPathFromURI(photos.get(2))).delete();
		effect.mImageCaptureUri = photos.get(0);
		effect.saveLastSelected();
		assertEquals(names(photos.get(1), photos.get(3), photos.get(0)), remembered());
	}

	@Test
	public void favouriteStoreCountsEachAddAndRemovesOneMatchAtATime() throws Exception {
		FavoriteManager favourites = new FavoriteManager(app);
		HashMap<String, Object> effect = new HashMap<String, Object>();
		effect.put("id", "7");
		effect.put("name", "Sunny Day");
		effect.put("listUrl", "http://host/img/list/7.png");
		// without a favourites file there is nothing to remove, and no toast
		favourites.remove(effect);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertFalse(favourites.isFavorite("7"));
		// Adding the same effect twice counts 2, and the list image file takes its name from
		// listUrl's last part, 7.png.
		favourites.add(effect);
		favourites.add(effect);
		assertEquals(2, favourites.getCount());
		assertEquals("7.png", ((File) favourites.get().get(0).get("imgFile")).getName());
		// Each remove takes away one match, so "7" stays a favourite until the second remove.
		favourites.remove(effect);
		assertEquals(1, favourites.getCount());
		assertTrue(favourites.isFavorite("7"));
		favourites.remove(effect);
		assertFalse(favourites.isFavorite("7"));
	}


	/**
	 * Path of the remembered-photo list in the app's LastSelected external files folder.
	 */
	private File lastSelected() {
		return new File(app.getExternalFilesDir("LastSelected"), "lastSelected.xml");
	}

	/** Photos the app remembered in an earlier run, oldest first. */
	private void remember(final Uri... photos) throws Exception {
		// Builds one item element per photo, each carrying its URI in the uri attribute, in the
		// order given.
		StringBuilder xml = new StringBuilder("<items>");
		for (Uri photo : photos) {
			xml.append("<item uri=\"").append(photo).append("\"/>");
		}
		FileWriter out = new FileWriter(lastSelected());
		out.write(xml.append("</items>").toString());
		out.close();
	}

	/**
	 * Reads the uri attribute of every item element in document order, so the result compares
	 * directly with an expected list.
	 */
	private List<String> remembered() throws Exception {
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(lastSelected())
				.getElementsByTagName("item");
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			uris.add(((Element) items.item(i)).getAttribute("uri"));
		}
		return uris;
	}

	private static List<String> names(final Uri... photos) {
		List<String> uris = new ArrayList<String>();
		for (Uri photo : photos) {
			uris.add(photo.toString());
		}
		return uris;
	}


	/**
	 * Takes the next activity started for a result and checks that it is the CROP action on the
	 * given photo with the expected outputX and outputY; returns it so the test can finish the
	 * crop.
	 */
	private static ShadowActivity.IntentForResult assertCrop(final EffectActivity effect, final Uri photo,
			final int width, final int height) {
		ShadowActivity.IntentForResult crop = Screens.next(effect);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(photo, crop.intent.getData());
		assertEquals(width, crop.intent.getIntExtra("outputX", 0));
		assertEquals(height, crop.intent.getIntExtra("outputY", 0));
		return crop;
	}


	/**
	 * Compares the size of the bitmap shown in effectPreview; the preview must hold a
	 * BitmapDrawable.
	 */
	private static void assertPreview(final EffectActivity effect, final int width, final int height) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) effect.findViewById(R.id.effectPreview)).getDrawable()).getBitmap();
		assertEquals(width, shown.getWidth());
		assertEquals(height, shown.getHeight());
	}

	private static Bitmap stripPhoto(final EffectActivity effect, final int id) {
		ImageView photo = (ImageView) effect.findViewById(id);
		// The slot must be visible before its bitmap is read.
		assertEquals(View.VISIBLE, photo.getVisibility());
		return ((BitmapDrawable) photo.getDrawable()).getBitmap();
	}

	private static CheckBox favouriteBox(final EffectActivity effect) {
		// The favourites button doubles as the checkbox for the current effect's favourite state.
		return (CheckBox) effect.findViewById(R.id.favoritesButton);
	}
}
