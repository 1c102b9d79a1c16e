package com.bellania;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Walks the app's screens in tests as Android would: it starts the screen an activity asked for,
 * and hands a finished screen's result back to the one that started it.
 */
final class Screens {
	private Screens() {
	}

	/** The launcher activity, started against the API stand-in, once its grid is filled. */
	static ActivityController<BellaNiaActivity> main() throws Exception {
		AppStart.startApi();
		@SuppressWarnings("unchecked")
		final ActivityController<BellaNiaActivity> controller = (ActivityController<BellaNiaActivity>) AppStart.launch();
		await(new Callable<Boolean>() {
			public Boolean call() {
				GridView grid = controller.get().mGrid;
				return controller.get().getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount();
			}
		});
		return controller;
	}

	/** Taps a grid cell, opens the effect screen it asks for and waits for its preview. */
	static EffectActivity tapEffect(final Activity from, final GridView grid, final int position) throws Exception {
		grid.performItemClick(grid.getChildAt(position), position, position);
		final EffectActivity effect = open(from, EffectActivity.class);
		awaitPreview(effect);
		return effect;
	}

	static void awaitPreview(final EffectActivity effect) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return effect.mLoadImageTask.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
	}

	/** The next activity that the app started, from either of Robolectric's two records of it. */
	static ShadowActivity.IntentForResult next(final Activity from) {
		shadowOf(from).getNextStartedActivity();
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing was started", started);
		return started;
	}

	static <T extends Activity> T open(final Activity from, final Class<T> screen) {
		return start(from, screen).get();
	}

	static <T extends Activity> ActivityController<T> start(final Activity from, final Class<T> screen) {
		Intent intent = next(from).intent;
		assertTrue(intent.toString(), intent.getComponent().getClassName().equals(screen.getName()));
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Hands the result that a finished screen set back to the screen that started it. */
	static void returnResult(final Activity child, final Activity parent, final Intent request) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/**
	 * From the main screen: taps the first effect (Sepia Memories), picks a gallery photo, plays
	 * the crop screen, and opens the result screen that the effect screen asks for.
	 */
	static ActivityController<EffectResultActivity> result(final BellaNiaActivity main, final DeviceMedia media)
			throws Exception {
		return start(cropped(main, media), EffectResultActivity.class);
	}

	/** The same way up to the crop: the effect screen, once it has asked for the result screen. */
	static EffectActivity cropped(final BellaNiaActivity main, final DeviceMedia media) throws Exception {
		EffectActivity effect = tapEffect(main, main.mGrid, 0);
		shadowOf(choosePhoto(effect)).clickOnItem(1);
		Intent pick = next(effect).intent;
		shadowOf(effect).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(galleryPhoto(media, "photo.jpg", 800, 600)));
		finishCrop(effect, next(effect));
		return effect;
	}

	/** Waits until the result screen has uploaded the photo and shown what came back. */
	static void awaitResult(final EffectResultActivity result) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return result.mLoadImageTask != null && result.mLoadImageTask.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
	}

	static AlertDialog choosePhoto(final EffectActivity effect) throws Exception {
		ShadowAlertDialog.reset();
		effect.findViewById(R.id.choosePhotoButton).performClick();
		return dialog();
	}

	/** A photo in the device's gallery. */
	static Uri galleryPhoto(final DeviceMedia media, final String name, final int width, final int height)
			throws Exception {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		return media.add(jpeg(new File(dcim, name), width, height));
	}

	/** Plays the device's crop screen: it writes the cropped photo where it was asked to. */
	static void finishCrop(final EffectActivity effect, final ShadowActivity.IntentForResult crop) throws Exception {
		Uri output = crop.intent.getParcelableExtra("output");
		jpeg(new File(output.getPath()), crop.intent.getIntExtra("outputX", 0), crop.intent.getIntExtra("outputY", 0));
		shadowOf(effect).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent(output.toString()).putExtras(new Bundle()));
	}

	/** A server on this machine that answers every request with the same status and body. */
	static HttpServer answering(final int status, final String answer) throws IOException {
		return answering(status, answer.getBytes("UTF-8"), false);
	}

	/** The same, chunked: with no Content-Length. */
	static HttpServer answering(final int status, final byte[] body, final boolean chunked) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(final HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(status, chunked ? 0 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static void await(final Callable<Boolean> condition) throws Exception {
		assertTrue("timed out", AppStart.idleUntil(condition));
	}

	/** Waits until the tasks started before, one after another, have handed back their results. */
	static void awaitEarlierTasks() throws Exception {
		final AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(final Void... none) {
				return null;
			}
		}.execute();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return last.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
	}

	/** The device's connection: Wi-Fi, or none. */
	static void online(final boolean online) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED)
				: null);
	}

	static AlertDialog dialog() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(final Activity screen, final int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A one-colour JPEG photo, as a camera or a crop screen leaves one. */
	static File jpeg(final File file, final int width, final int height) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 100, 50));
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
